/*
 * Carries a player, course id, key, display name, revision and test-run flag to Bukkit listeners;
 * it is the only race event here that also includes the course name.
 */
package com.quanetra.elysky.api.event;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public final class RacePrepareEvent extends PlayerEvent {
    /**
     * One static list serves both getHandlers and getHandlerList, which Bukkit needs in order to
     * register and call listeners for this event type.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID courseId;
    private final String courseKey;
    private final String courseName;
    private final int revision;
    private final boolean testRun;

    /**
     * courseName comes before revision here, while the sibling events take revision right after
     * courseKey.
     */
    public RacePrepareEvent(Player player, UUID courseId, String courseKey, String courseName, int revision, boolean testRun) {
        super(player);
        this.courseId = courseId;
        this.courseKey = courseKey;
        this.courseName = courseName;
        this.revision = revision;
        this.testRun = testRun;
    }
    public UUID getCourseId() { return courseId; }
    public String getCourseKey() { return courseKey; }
    public String getCourseName() { return courseName; }
    public int getRevision() { return revision; }
    public boolean isTestRun() { return testRun; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
