// Stand-in for the Paper API, written for this project.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** A gliding player uses a firework rocket. */
public class PlayerElytraBoostEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack firework;
    private boolean cancelled;

    /**
     * Unlike Paper's event, this stub holds only the player and the rocket item, with no firework
     * entity.
     */
    public PlayerElytraBoostEvent(Player player, ItemStack firework) {
        super(player);
        this.firework = firework;
    }

    public ItemStack getItemStack() { return firework; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
