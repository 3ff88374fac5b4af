/*
 * Carries the end of a player's race to Bukkit listeners, with the course id, key and revision and
 * a reason string; every field is final and set once in the constructor.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class RaceEndEvent extends PlayerEvent {
    /**
     * Bukkit requires the instance getHandlers and the static getHandlerList to return this one
     * shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final int revision;
    private final String reason;

    public RaceEndEvent(Player player, UUID courseId, String courseKey, int revision, String reason) {
        super(player);
        this.courseId = courseId;
        this.courseKey = courseKey;
        this.revision = revision;
        this.reason = reason;
    }
    public UUID getCourseId() { return courseId; }
    public String getCourseKey() { return courseKey; }
    public int getRevision() { return revision; }
    public String getReason() { return reason; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
