/*
 * Reports that a ring on a course was passed, giving Bukkit listeners the player, course id, key,
 * revision, the ring's number and an elapsed time in milliseconds; it cannot be cancelled.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class RingPassEvent extends PlayerEvent {
    /**
     * getHandlers and getHandlerList must return this same list for Bukkit to dispatch this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final int revision;
    private final int ringNumber;
    private final long elapsedMillis;

    public RingPassEvent(Player player, UUID courseId, String courseKey, int revision, int ringNumber, long elapsedMillis) {
        super(player);
        this.courseId = courseId;
        this.courseKey = courseKey;
        this.revision = revision;
        this.ringNumber = ringNumber;
        this.elapsedMillis = elapsedMillis;
    }
    public UUID getCourseId() { return courseId; }
    public String getCourseKey() { return courseKey; }
    public int getRevision() { return revision; }
    public int getRingNumber() { return ringNumber; }
    public long getElapsedMillis() { return elapsedMillis; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
