/*
 * Carries a completed run to Bukkit listeners: the course identity and revision, the time in
 * milliseconds, and three flags for test run, personal best and server record. It cannot be
 * cancelled, and all values are fixed at construction.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class RaceFinishEvent extends PlayerEvent {
    /**
     * Shared by getHandlers and the static getHandlerList, as Bukkit's event registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final int revision;
    private final long timeMillis;
    private final boolean testRun;
    private final boolean personalBest;
    private final boolean serverRecord;

    /**
     * The last three arguments are adjacent booleans in the order testRun, personalBest,
     * serverRecord, so swapping two of them still compiles.
     */
    public RaceFinishEvent(Player player, UUID courseId, String courseKey, int revision, long timeMillis, boolean testRun, boolean personalBest, boolean serverRecord) {
        super(player);
        this.courseId = courseId;
        this.courseKey = courseKey;
        this.revision = revision;
        this.timeMillis = timeMillis;
        this.testRun = testRun;
        this.personalBest = personalBest;
        this.serverRecord = serverRecord;
    }
    public UUID getCourseId() { return courseId; }
    public String getCourseKey() { return courseKey; }
    public int getRevision() { return revision; }
    public long getTimeMillis() { return timeMillis; }
    public boolean isTestRun() { return testRun; }
    public boolean isPersonalBest() { return personalBest; }
    public boolean isServerRecord() { return serverRecord; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
