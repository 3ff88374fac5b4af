package com.quanetra.elysky.listeners;

import com.quanetra.elysky.gui.ElytraMenuHolder;
import com.quanetra.elysky.service.ElytraMenuService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

public final class MenuListener implements Listener {
    private final ElytraMenuService menus;

    public MenuListener(ElytraMenuService menus) {
        this.menus = menus;
    }

    /**
     * Every click while a menu is the top inventory is cancelled, bottom and shift-clicks included,
     * so no item moves in or out. Only clicks on the menu itself are routed.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof ElytraMenuHolder holder)) return;
        event.setCancelled(true);
        // The raw slot is the top inventory's own index, the same numbering gui.slot resolves.
        int slot = event.getRawSlot();
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= top.getSize()) return;
        menus.handleClick(player, holder, slot, event.getClick() == ClickType.LEFT, event.getClick() == ClickType.RIGHT);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ElytraMenuHolder) event.setCancelled(true);
    }
}
