// Stand-in for the Paper API, written for this project: a fixed number of item slots with a
// holder and a title.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] contents;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.contents = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return contents.length; }
    public ItemStack getItem(int index) { return contents[index]; }

    /** Null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        contents[index] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() { return Arrays.copyOf(contents, contents.length); }

    Component title() { return title; }

    /** Slots addItem may fill, counted from 0. */
    protected int storageSize() { return contents.length; }

    /**
     * Tops up similar stacks, then fills empty slots. Returns what did not fit, keyed by the index
     * of the argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack present = contents[slot];
                if (present == null || !present.isSimilar(item) || present.getAmount() >= max) continue;
                int moved = Math.min(remaining, max - present.getAmount());
                present.setAmount(present.getAmount() + moved);
                remaining -= moved;
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (contents[slot] != null) continue;
                ItemStack placed = item.clone();
                placed.setAmount(Math.min(remaining, max));
                contents[slot] = placed;
                remaining -= placed.getAmount();
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                overflow.put(i, rest);
            }
        }
        return overflow;
    }
}
