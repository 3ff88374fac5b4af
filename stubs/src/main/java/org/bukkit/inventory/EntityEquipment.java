// Stand-in for the Paper API, written for this project.
package org.bukkit.inventory;

/** The worn items of an entity, backed by its player-layout inventory. */
public final class EntityEquipment {
    private final PlayerInventory inventory;

    public EntityEquipment(PlayerInventory inventory) { this.inventory = inventory; }

    public ItemStack getChestplate() { return inventory.getChestplate(); }
    public void setChestplate(ItemStack item) { inventory.setChestplate(item); }
}
