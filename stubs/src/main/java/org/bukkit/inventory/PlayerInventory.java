// Stand-in for the Paper API, written for this project: 36 storage slots (0-8 the hotbar), then
// boots 36, leggings 37, chestplate 38, helmet 39 and the off hand 40, as Bukkit numbers them.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;

public final class PlayerInventory extends Inventory {
    public static final int CHESTPLATE = 38;
    public static final int OFF_HAND = 40;
    private int heldSlot;

    public PlayerInventory(HumanEntity holder) { super(holder, 41, null); }

    @Override public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }
    @Override protected int storageSize() { return 36; }

    public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    public void setChestplate(ItemStack item) { setItem(CHESTPLATE, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not on the hotbar: " + slot);
        heldSlot = slot;
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
