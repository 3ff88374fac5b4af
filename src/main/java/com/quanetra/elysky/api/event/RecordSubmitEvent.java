/*
 * Carries a time in milliseconds for a course and revision to Bukkit listeners. It is the only
 * event here that implements Cancellable, so a listener can flag it. Whether cancelling has any
 * effect depends on the code that fires the event and reads isCancelled afterwards.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class RecordSubmitEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final int revision;
    private final long timeMillis;
    /**
     * Starts false and only setCancelled changes it; because every listener gets the same event
     * object, later listeners see the value left by earlier ones.
     */
    private boolean cancelled;

    public RecordSubmitEvent(Player player, UUID courseId, String courseKey, int revision, long timeMillis) {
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
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
