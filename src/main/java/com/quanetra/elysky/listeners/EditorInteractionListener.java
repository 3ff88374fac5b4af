/*
 * Sends a player's clicks and sneaking hotbar scrolls to the course editor while that player is
 * editing, and cancels the normal effect so the world stays untouched. Each handler first asks the
 * editor service whether the player is editing and returns early if not. Breaking and placing
 * blocks are simply cancelled for editing players.
 */
package com.quanetra.elysky.listeners;

import com.quanetra.elysky.service.CourseEditorService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class EditorInteractionListener implements Listener {
    private final CourseEditorService editor;

    public EditorInteractionListener(CourseEditorService editor) {
        this.editor = editor;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!editor.isEditing(event.getPlayer())) return;
        // Interactions can fire once per hand, so only the main hand goes through and one click
        // reaches the editor once. A null hand passes this check but then matches neither click
        // branch below.
        if (event.getHand() != null && event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        Action action = event.getAction();
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            // The state of the sprint key is passed on as a flag for the left-click action.
            editor.handleLeftClick(player, player.getCurrentInput().isSprint());
        } else if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            event.setCancelled(true);
            editor.handleRightClick(player);
        }
    }

    @EventHandler
    public void onHeld(PlayerItemHeldEvent event) {
        if (!editor.isEditing(event.getPlayer())) return;
        Player player = event.getPlayer();
        if (!player.isSneaking()) return;
        int old = event.getPreviousSlot();
        int now = event.getNewSlot();
        // Only a single hotbar step (wrapping around the 9 slots) counts as a scroll.
        boolean increase = (old + 1) % 9 == now;
        // Example: moving from slot 8 to slot 0 gives (8 + 1) % 9 = 0, an increase; moving from 0
        // to 8 gives (0 + 8) % 9 = 8, a decrease. A jump from 2 to 5 by number key matches neither
        // and is ignored.
        boolean decrease = (old + 8) % 9 == now;
        if (!increase && !decrease) return;
        // Cancelling keeps the held slot where it was while the value is adjusted.
        event.setCancelled(true);
        // Holding sprint adjusts boost strength; otherwise the scroll changes the preview ring
        // size.
        if (player.getCurrentInput().isSprint()) editor.changeBoostStrength(player, increase);
        else editor.changePreviewSize(player, increase);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (editor.isEditing(event.getPlayer())) event.setCancelled(true);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (editor.isEditing(event.getPlayer())) event.setCancelled(true);
    }
}
