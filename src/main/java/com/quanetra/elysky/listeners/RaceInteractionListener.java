/*
 * Handles two inputs during a race. Sneaking while swinging the main hand triggers a quick
 * restart. A firework boost is passed to the race service, whose return value decides whether the
 * boost is blocked. Both handlers run at HIGHEST priority with ignoreCancelled false, so they act
 * even on events another listener has cancelled.
 */
package com.quanetra.elysky.listeners;

import com.destroystokyo.paper.event.player.PlayerElytraBoostEvent;
import com.quanetra.elysky.model.RaceEndReason;
import com.quanetra.elysky.service.RaceService;

import io.papermc.paper.event.player.PlayerArmSwingEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.EquipmentSlot;

public final class RaceInteractionListener implements Listener {
    private final RaceService races;

    public RaceInteractionListener(RaceService races) {
        this.races = races;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onArmSwing(PlayerArmSwingEvent event) {
        // Off-hand swings are ignored, so one swing restarts the race only once.
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (races.isActive(event.getPlayer()) && event.getPlayer().isSneaking()) {
            event.setCancelled(true);
            races.quickRestart(event.getPlayer(), RaceEndReason.QUICK_RESTART);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onElytraBoost(PlayerElytraBoostEvent event) {
        if (!races.isActive(event.getPlayer())) return;
        // A true result blocks the boost; a false result lets the firework work normally.
        if (races.handleRocketUse(event.getPlayer())) event.setCancelled(true);
    }
}
