/*
 * Acts as the InventoryHolder that tags an inventory as one of this plugin's menus. It carries the
 * menu type, a page number, an optional subject course id, and two mutable slot-to-UUID maps that
 * callers fill and read. The Inventory is attached after construction through
 * inventory(Inventory).
 */
package com.quanetra.elysky.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ElytraMenuHolder implements InventoryHolder {
    private final ElytraMenuType type;
    private final int page;
    private final UUID subjectCourseId;
    private final Map<Integer, UUID> courseSlots = new HashMap<>();
    private final Map<Integer, UUID> playerSlots = new HashMap<>();
    private Inventory inventory;

    /**
     * Defaults to page 0 with no subject course.
     */
    public ElytraMenuHolder(ElytraMenuType type) { this(type, 0, null); }
    public ElytraMenuHolder(ElytraMenuType type, int page, UUID subjectCourseId) {
        this.type = type;
        this.page = page;
        this.subjectCourseId = subjectCourseId;
    }

    public ElytraMenuType type() { return type; }
    public int page() { return page; }
    public UUID subjectCourseId() { return subjectCourseId; }
    public Map<Integer, UUID> courseSlots() { return courseSlots; }
    public Map<Integer, UUID> playerSlots() { return playerSlots; }
    /**
     * getInventory returns null until this setter has been called.
     */
    public void inventory(Inventory inventory) { this.inventory = inventory; }
    @Override public Inventory getInventory() { return inventory; }
}
