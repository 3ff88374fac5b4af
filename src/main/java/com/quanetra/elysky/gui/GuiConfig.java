package com.quanetra.elysky.gui;

import com.quanetra.elysky.util.MessageService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Menu layout from gui.yml. Every lookup reads the active file, then the bundled copy, then the
 * default passed by the caller. An invalid value falls through to the next source, so a menu always
 * opens; one in the active file warns once per path.
 */
public final class GuiConfig {
    private static final List<Integer> DEFAULT_CONTENT_SLOTS = List.of(
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    );

    private final JavaPlugin plugin;
    private final MessageService messages;
    private final File file;
    private final YamlConfiguration bundled;
    private final Set<String> warned = new HashSet<>();
    private YamlConfiguration active;

    public GuiConfig(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
        this.file = new File(plugin.getDataFolder(), "gui.yml");
        this.bundled = readBundled();
        this.active = bundled;
    }

    /**
     * The 28 inner slots of a 54-slot chest, leaving the bottom row free for navigation.
     */
    public static List<Integer> defaultContentSlots() { return DEFAULT_CONTENT_SLOTS; }

    public record InventorySizing(int size, String title, List<Integer> contentSlots, int previousSlot, int backSlot, int nextSlot) {
    }

    /**
     * Parses the data-folder gui.yml without touching the active layout.
     */
    public YamlConfiguration loadCandidate() throws IOException, InvalidConfigurationException {
        YamlConfiguration candidate = new YamlConfiguration();
        candidate.load(file);
        return candidate;
    }

    public void commit(YamlConfiguration gui) {
        active = gui;
        warned.clear();
    }

    public void useBundledDefaults() {
        commit(bundled);
    }

    /**
     * The holder receives the inventory before it is returned, because click handling reads the
     * size through the holder.
     */
    public Inventory create(ElytraMenuHolder holder, String base, int defaultSize, String defaultTitle) {
        Inventory inventory = Bukkit.createInventory(holder, size(base, defaultSize), messages.parse(title(base, defaultTitle)));
        holder.inventory(inventory);
        return inventory;
    }

    /**
     * Always a usable index below inventorySize; a default outside the inventory becomes the last
     * slot.
     */
    public int slot(String path, int defaultSlot, int inventorySize) {
        int fallback = defaultSlot >= 0 && defaultSlot < inventorySize ? defaultSlot : inventorySize - 1;
        return lookup(List.of(path), "", raw -> {
            Integer value = whole(raw);
            return value != null && value >= 0 && value < inventorySize ? value : null;
        }, fallback);
    }

    /**
     * Reads only configuration, so a click handler calling it again with an empty title gets the
     * same slots as the menu that was opened. The title stays unparsed legacy text.
     */
    public InventorySizing sizing(
        String base,
        int defaultSize,
        String defaultTitle,
        List<Integer> defaultContentSlots,
        int defaultPreviousSlot,
        int defaultBackSlot,
        int defaultNextSlot
    ) {
        int size = size(base, defaultSize);
        List<Integer> fallbackSlots = defaultContentSlots.stream().filter(slot -> slot >= 0 && slot < size).toList();
        List<Integer> contentSlots = lookup(List.of(base), ".content-slots", raw -> {
            if (!(raw instanceof List<?> list)) return null;
            List<Integer> slots = new ArrayList<>();
            for (Object entry : list) {
                Integer value = whole(entry);
                if (value == null || value < 0 || value >= size) return null;
                slots.add(value);
            }
            return List.copyOf(slots);
        }, fallbackSlots);
        return new InventorySizing(
            size,
            title(base, defaultTitle),
            contentSlots,
            slot(base + ".previous-slot", defaultPreviousSlot, size),
            slot(base + ".back-slot", defaultBackSlot, size),
            slot(base + ".next-slot", defaultNextSlot, size)
        );
    }

    /**
     * Previous only after the first page, next only before the last; back is always shown.
     */
    public void addNavigation(Inventory inventory, InventorySizing sizing, int page, int pages) {
        if (page > 0) {
            inventory.setItem(sizing.previousSlot(), item("items.previous-page", Material.ARROW, "&#FFF8DC&lPrevious Page", List.of(), Map.of(), false));
        }
        inventory.setItem(sizing.backSlot(), backItem());
        if (page < pages - 1) {
            inventory.setItem(sizing.nextSlot(), item("items.next-page", Material.ARROW, "&#FFF8DC&lNext Page", List.of(), Map.of(), false));
        }
    }

    public ItemStack backItem() {
        return item("items.back", Material.ARROW, "&#FFF8DC&lBack", List.of(), Map.of(), false);
    }

    public ItemStack item(String path, Material material, String name, List<String> lore, Map<String, ?> placeholders, boolean glow) {
        return build(List.of(path), material, name, lore, placeholders, glow);
    }

    /**
     * Each field is read from path first, then from basePath, so a variant only needs the fields it
     * changes.
     */
    public ItemStack itemVariant(String path, String basePath, Material material, String name, List<String> lore, Map<String, ?> placeholders, boolean glow) {
        return build(List.of(path, basePath), material, name, lore, placeholders, glow);
    }

    private ItemStack build(List<String> paths, Material material, String name, List<String> lore, Map<String, ?> placeholders, boolean glow) {
        Material type = lookup(paths, ".material", raw -> {
            Material value = raw instanceof String text ? Material.matchMaterial(text) : null;
            return value != null && value.isItem() && !value.isAir() ? value : null;
        }, material);
        String displayName = lookup(paths, ".name", raw -> raw instanceof String text ? text : null, name);
        List<String> lines = lookup(paths, ".lore", raw -> {
            if (!(raw instanceof List<?> list) || !list.stream().allMatch(String.class::isInstance)) return null;
            return list.stream().map(String.class::cast).toList();
        }, lore);
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(text(displayName, placeholders));
        meta.lore(lines.stream().map(line -> text(line, placeholders)).toList());
        if (glow) meta.setEnchantmentGlintOverride(true);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Item text is not italic, unlike the client's default for custom names and lore.
     */
    private Component text(String template, Map<String, ?> placeholders) {
        String resolved = template;
        for (Map.Entry<String, ?> entry : placeholders.entrySet()) {
            resolved = resolved.replace("{" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return messages.parse(resolved).decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Only a multiple of 9 from 9 to 54 is a chest size.
     */
    private int size(String base, int defaultSize) {
        return lookup(List.of(base), ".size", raw -> {
            Integer value = whole(raw);
            return value != null && value >= 9 && value <= 54 && value % 9 == 0 ? value : null;
        }, defaultSize);
    }

    private String title(String base, String defaultTitle) {
        return lookup(List.of(base), ".title", raw -> raw instanceof String text ? text : null, defaultTitle);
    }

    /**
     * Tries each path in the active file, then in the bundled copy. parser returns null for a value
     * it rejects.
     */
    private <T> T lookup(List<String> paths, String suffix, Function<Object, T> parser, T fallback) {
        for (YamlConfiguration source : List.of(active, bundled)) {
            for (String path : paths) {
                Object raw = source.get(path + suffix);
                if (raw == null) continue;
                T value = parser.apply(raw);
                if (value != null) return value;
                if (source == active && warned.add(path + suffix)) {
                    plugin.getLogger().warning("Invalid gui.yml value at " + path + suffix + " ('" + raw + "'); using the next fallback.");
                }
            }
        }
        return fallback;
    }

    /**
     * A YAML whole number, or null. 2.5 and numbers past the int range are rejected.
     */
    private static Integer whole(Object raw) {
        if (!(raw instanceof Number number)) return null;
        double value = number.doubleValue();
        return value == number.intValue() ? number.intValue() : null;
    }

    /**
     * The jar copy of gui.yml, or an empty configuration when the jar has none.
     */
    private YamlConfiguration readBundled() {
        try (InputStream stream = plugin.getResource("gui.yml")) {
            if (stream == null) {
                plugin.getLogger().warning("Bundled gui.yml is missing; built-in menu defaults are used.");
                return new YamlConfiguration();
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().warning("Bundled gui.yml could not be read; built-in menu defaults are used: " + exception.getMessage());
            return new YamlConfiguration();
        }
    }
}
