/*
 * Lends a tagged Elytra and firework rockets to a player while loan mode is on, then takes them
 * back and returns whatever chestplate was worn before. Before swapping the chest slot, prepare
 * writes the worn chestplate into a YAML recovery file under the player's UUID. Both restore and
 * recover strip every tagged item, read that entry back, return the saved item and delete the
 * entry. Loaned items are recognised only by a string under one persistent-data key, so tag and
 * isLoaned must use the same key.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.EquipmentConfigService;
import com.quanetra.elysky.util.AtomicYaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class EquipmentService {
    private final JavaPlugin plugin;
    private final EquipmentConfigService config;
    private final NamespacedKey loanKey;
    private final Path recoveryFile;

    /**
     * Creates an empty recovery file on first run, because loadRecovery loads the file directly
     * and would fail with an IOException if it were missing.
     */
    public EquipmentService(JavaPlugin plugin, EquipmentConfigService config) throws IOException {
        this.plugin = plugin;
        this.config = config;
        this.loanKey = new NamespacedKey(plugin, "loan-item");
        this.recoveryFile = plugin.getDataFolder().toPath().resolve("equipment-recovery.yml");
        if (!Files.exists(recoveryFile)) {
            AtomicYaml.save(new YamlConfiguration(), recoveryFile);
        }
    }

    public boolean loanEnabled() {
        return config.current().mode() == EquipmentConfigService.Mode.LOAN;
    }

    public boolean preventMovingLoanItems() {
        return loanEnabled() && config.current().preventMovingLoanItems();
    }

    public void prepare(Player player) {
        if (!loanEnabled()) return;
        // Settles any entry left over from an earlier loan first, so the save below cannot
        // overwrite a chestplate that was never handed back.
        recover(player);
        ItemStack currentChest = player.getInventory().getChestplate();
        // The chest slot is swapped only when Elytras are provided and the player is not already
        // wearing one; an empty slot counts, and null is then saved as the prior item.
        boolean replaceChest = config.current().provideElytra()
                && (currentChest == null || currentChest.getType() != Material.ELYTRA);

        // If the recovery entry cannot be written, nothing is issued at all, fireworks included,
        // so a worn chestplate is never overwritten without a saved copy.
        if (replaceChest && !saveChestRecovery(player, currentChest)) return;
        if (replaceChest) player.getInventory().setChestplate(tag(new ItemStack(Material.ELYTRA), "elytra"));
        // Fireworks are handed out whether or not the chest slot was swapped; an amount of zero or
        // less gives none.
        if (config.current().provideFireworks() && config.current().fireworkAmount() > 0) {
            giveFireworks(player, config.current().fireworkAmount());
        }
    }

    /**
     * Runs the same steps as recover; the two differ only in the verb used in the error log.
     */
    public void restore(Player player) {
        removeLoanItems(player);
        restoreChest(player, "restore");
    }

    public void recover(Player player) {
        removeLoanItems(player);
        restoreChest(player, "recover");
    }

    public boolean isLoaned(ItemStack item) {
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer()
                .has(loanKey, PersistentDataType.STRING);
    }

    private boolean saveChestRecovery(Player player, ItemStack chestplate) {
        try {
            YamlConfiguration yaml = loadRecovery();
            String base = recoveryPath(player.getUniqueId());
            yaml.set(base + ".name", player.getName());
            yaml.set(base + ".chestplate", chestplate);
            yaml.set(base + ".created-at", System.currentTimeMillis());
            AtomicYaml.save(yaml, recoveryFile);
            return true;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Could not save temporary equipment recovery for " + player.getName()
                    + "; the loan Elytra was not issued: " + exception.getMessage());
            return false;
        }
    }

    /**
     * An empty or loaned chest slot gets the saved item back directly (a saved null leaves it
     * empty). If the player now wears something else, the saved item goes into the inventory and
     * anything that does not fit is dropped at the player's location.
     */
    private void restoreChest(Player player, String operation) {
        try {
            YamlConfiguration yaml = loadRecovery();
            String base = recoveryPath(player.getUniqueId());
            // No entry means nothing was saved for this player, so the file is left unwritten.
            if (!yaml.contains(base)) return;

            ItemStack prior = yaml.getItemStack(base + ".chestplate");
            ItemStack current = player.getInventory().getChestplate();
            if (current == null || current.getType().isAir() || isLoaned(current)) {
                player.getInventory().setChestplate(prior);
            } else if (prior != null && !prior.getType().isAir()) {
                var overflow = player.getInventory().addItem(prior);
                overflow.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            }

            // Setting the base path to null removes the player's whole section, including name and
            // created-at.
            yaml.set(base, null);
            AtomicYaml.save(yaml, recoveryFile);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().severe("Could not " + operation + " temporary equipment for " + player.getName()
                    + ": " + exception.getMessage());
        }
    }

    /**
     * Splits the amount into stacks of at most 64, so 150 becomes 64, 64 and 22. It stops at the
     * first stack that does not fully fit; the part left over is neither dropped nor retried.
     */
    private void giveFireworks(Player player, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            int stackSize = Math.min(64, remaining);
            ItemStack stack = tag(new ItemStack(Material.FIREWORK_ROCKET, stackSize), "rocket");
            HashMap<Integer, ItemStack> overflow = player.getInventory().addItem(stack);
            if (!overflow.isEmpty()) return;
            remaining -= stackSize;
        }
    }

    private ItemStack tag(ItemStack item, String kind) {
        ItemMeta meta = item.getItemMeta();
        // The kind ("elytra" or "rocket") is stored as the value, but isLoaned checks only that
        // the key is present, so every kind counts as loaned.
        meta.getPersistentDataContainer().set(loanKey, PersistentDataType.STRING, kind);
        item.setItemMeta(meta);
        return item;
    }

    private void removeLoanItems(Player player) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length; i++) {
            // Indexes from getContents are passed straight to setItem, so a slot is cleared in
            // place; the chestplate and off-hand slots are then checked separately.
            if (isLoaned(contents[i])) player.getInventory().setItem(i, null);
        }
        if (isLoaned(player.getInventory().getChestplate())) player.getInventory().setChestplate(null);
        if (isLoaned(player.getInventory().getItemInOffHand())) player.getInventory().setItemInOffHand(null);
    }

    private YamlConfiguration loadRecovery() throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(recoveryFile.toFile());
        return yaml;
    }

    private static String recoveryPath(UUID playerId) {
        // Each entry therefore lives under players.<uuid>, with name, chestplate and created-at
        // beneath it.
        return "players." + playerId;
    }
}
