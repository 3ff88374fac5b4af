/*
 * Stops loaned items from being moved out of place while a player is in an active race and the
 * equipment service has moving loaned items disabled. Clicks, drags and drops each check those two
 * gates first, then ask the equipment service whether the item involved is loaned, and cancel the
 * event if it is.
 */
package com.quanetra.elysky.listeners;

import com.quanetra.elysky.service.EquipmentService;
import com.quanetra.elysky.service.RaceService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerDropItemEvent;

public final class EquipmentProtectionListener implements Listener {
    private final RaceService races;
    private final EquipmentService equipment;

    public EquipmentProtectionListener(RaceService races, EquipmentService equipment) {
        this.races = races;
        this.equipment = equipment;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The clicker must be a player. getHotbarButton is -1 when no number key was pressed, so
        // the check below reads a hotbar slot only after confirming the index is valid.
        if (!(event.getWhoClicked() instanceof Player player) || !races.isActive(player) || !equipment.preventMovingLoanItems()) return;
        // The clicked slot, the cursor and the hotbar slot of a pressed number key are checked, so
        // neither picking up, putting down nor swapping a loaned item gets through.
        if (equipment.isLoaned(event.getCurrentItem()) || equipment.isLoaned(event.getCursor())
                || event.getHotbarButton() >= 0 && equipment.isLoaned(player.getInventory().getItem(event.getHotbarButton()))) event.setCancelled(true);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !races.isActive(player) || !equipment.preventMovingLoanItems()) return;
        // A drag carries the stack that was on the cursor when it began, so this check stops a
        // loaned stack from being spread across slots.
        if (equipment.isLoaned(event.getOldCursor())) event.setCancelled(true);
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        if (!races.isActive(event.getPlayer()) || !equipment.preventMovingLoanItems()) return;
        // The item being thrown is checked on the dropped entity's stack. Cancelling the event
        // keeps it in the player's inventory.
        if (equipment.isLoaned(event.getItemDrop().getItemStack())) event.setCancelled(true);
    }
}
