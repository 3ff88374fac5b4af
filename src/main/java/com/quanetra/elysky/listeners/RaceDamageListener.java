/*
 * Cancels fall damage and elytra wall-collision damage for players in an active race, each only
 * while the matching race-service setting is on. All other damage is left alone.
 */
package com.quanetra.elysky.listeners;

import com.quanetra.elysky.service.RaceService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class RaceDamageListener implements Listener {
    private final RaceService races;

    public RaceDamageListener(RaceService races) {
        this.races = races;
    }

    /**
     * HIGHEST priority runs this late, and hits that are already cancelled are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || !races.isActive(player)) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && races.preventFallDamage()) {
            event.setCancelled(true);
            // The fall distance built up before landing is cleared too, so it is not carried into
            // a later landing.
            player.setFallDistance(0.0f);
        } else if (event.getCause() == EntityDamageEvent.DamageCause.FLY_INTO_WALL && races.preventCollisionDamage()) {
            event.setCancelled(true);
        }
    }
}
