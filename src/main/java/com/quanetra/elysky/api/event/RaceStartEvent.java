/*
 * Carries the start of a run to Bukkit listeners, with the player, course id, key, revision and
 * whether it is a test run; it is not cancellable.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class RaceStartEvent extends PlayerEvent {
    /**
     * Returned by both getHandlers and the static getHandlerList, as Bukkit requires for each
     * event class.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final int revision;
    private final boolean testRun;

    public RaceStartEvent(Player player, UUID courseId, String courseKey, int revision, boolean testRun) {
        super(player);
        this.courseId = courseId;
        this.courseKey = courseKey;
        this.revision = revision;
        this.testRun = testRun;
    }
    public UUID getCourseId() { return courseId; }
    public String getCourseKey() { return courseKey; }
    public int getRevision() { return revision; }
    public boolean isTestRun() { return testRun; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
