// Stand-in for the Paper API, written for this project: a material, an amount and item meta.
// It serialises to a map (names and lore as MiniMessage text, persistent data as strings) so a
// YamlConfiguration can store and read it back.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ItemStack implements ConfigurationSerializable, Cloneable {
    private static final MiniMessage TEXT = MiniMessage.miniMessage();
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Fixed here at 1 for elytra and chestplates and 64 otherwise; Paper takes the limit from the
     * material, so ender pearls give 16.
     */
    public int getMaxStackSize() { return type == Material.ELYTRA || type.name().endsWith("_CHESTPLATE") ? 1 : 64; }
    public boolean hasItemMeta() { return meta != null && !meta.equals(new ItemMeta()); }

    /** A copy; changes apply through setItemMeta. */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : value.clone();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && getItemMeta().equals(other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * Own map layout; Bukkit stores a data version under v and the item meta as one nested meta
     * object.
     */
    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        if (!hasItemMeta()) return map;
        if (meta.hasDisplayName()) map.put("display-name", TEXT.serialize(meta.displayName()));
        if (meta.hasLore()) map.put("lore", meta.lore().stream().map(TEXT::serialize).toList());
        if (meta.hasEnchantmentGlintOverride()) map.put("enchantment-glint-override", meta.getEnchantmentGlintOverride());
        PersistentDataContainer data = meta.getPersistentDataContainer();
        if (!data.isEmpty()) {
            Map<String, Object> values = new LinkedHashMap<>();
            // Only string values survive this stub's round trip; a value of another type is
            // written as null because get asks for STRING.
            data.getKeys().forEach(key -> values.put(key.toString(), data.get(key, PersistentDataType.STRING)));
            map.put("persistent-data", values);
        }
        return map;
    }

    public static ItemStack deserialize(Map<String, Object> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number number ? number.intValue() : 1);
        ItemMeta meta = item.getItemMeta();
        if (map.get("display-name") instanceof String name) meta.displayName(TEXT.deserialize(name));
        if (map.get("lore") instanceof List<?> lore) meta.lore(lore.stream().map(line -> TEXT.deserialize(String.valueOf(line))).toList());
        if (map.get("enchantment-glint-override") instanceof Boolean glint) meta.setEnchantmentGlintOverride(glint);
        if (map.get("persistent-data") instanceof Map<?, ?> values) {
            values.forEach((key, value) -> meta.getPersistentDataContainer().set(NamespacedKey.fromString(String.valueOf(key)), PersistentDataType.STRING, String.valueOf(value)));
        }
        item.setItemMeta(meta);
        return item;
    }

    @Override
    public boolean equals(Object other) { return other instanceof ItemStack i && amount == i.amount && isSimilar(i); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, getItemMeta()); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + serialize() : "") + "}"; }
}
