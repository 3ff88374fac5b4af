// Stand-in for the Paper API, written for this project.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
