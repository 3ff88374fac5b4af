package com.quanetra.elysky.listeners;

import com.quanetra.elysky.service.RaceService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class MovementFreezeListener implements Listener {
    private final RaceService races;

    public MovementFreezeListener(RaceService races) {
        this.races = races;
    }

    /**
     * Holds a preparing racer at the start. Only position changes are cancelled, so the player can
     * still look around. The event is cancelled rather than redirected with setTo, which would
     * count as a teleport.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.hasChangedPosition() && races.isFrozen(event.getPlayer())) event.setCancelled(true);
    }
}
