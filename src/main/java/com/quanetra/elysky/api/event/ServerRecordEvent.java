/*
 * Carries a player's time in milliseconds on a course and revision to Bukkit listeners. It has the
 * same fields as RecordSubmitEvent but cannot be cancelled.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class ServerRecordEvent extends PlayerEvent {
    /**
     * Bukkit looks up listeners through the static getHandlerList, and getHandlers must return
     * this same instance.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final int revision;
    private final long timeMillis;

    public ServerRecordEvent(Player player, UUID courseId, String courseKey, int revision, long timeMillis) {
        super(player);
        this.courseId = courseId;
        this.courseKey = courseKey;
        this.revision = revision;
        this.timeMillis = timeMillis;
    }
    public UUID getCourseId() { return courseId; }
    public String getCourseKey() { return courseKey; }
    public int getRevision() { return revision; }
    public long getTimeMillis() { return timeMillis; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
