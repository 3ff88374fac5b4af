/*
 * Mutable state of one race run: the course, two ghost slots, a test-mode flag, the current phase
 * and target index, timing marks in nanoseconds, collected splits and flight samples, and record
 * eligibility. It holds no logic beyond small null guards. The caller drives phases and timing
 * through the setters and fills the collections directly.
 */
package com.quanetra.elysky.model;

import com.quanetra.elysky.util.Vec3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class RaceSession {
    /**
     * Generated randomly for each session, so every run gets its own id even on the same course.
     */
    private final UUID token = UUID.randomUUID();
    private final ElytraCourse course;
    private final RaceGhost primaryGhost;
    private final RaceGhost secondaryGhost;
    private final boolean testMode;

    private RacePhase phase = RacePhase.PREPARING;
    private int targetIndex;
    private Vec3d previousPosition;
    private long previousTickNanos;
    private long goNanos;
    /**
     * -1 marks a race whose timing has not started yet; the other timestamps default to 0.
     */
    private long raceStartNanos = -1L;
    private long lastCheckpointNanos;
    private long missDeadlineNanos;
    private boolean frozen;
    private boolean attemptStarted;
    private int recordTickCounter;
    private int rocketsUsed;
    /**
     * Status text stored with its expiry time; it is kept non-null and is empty when cleared.
     */
    private String splitStatus = "";
    private long splitStatusUntilNanos;
    private final List<Long> splits = new ArrayList<>();
    private final List<FlightSample> samples = new ArrayList<>();
    private final Set<UUID> triggeredBoosts = new HashSet<>();
    /**
     * Starts true, and only invalidate changes it; nothing here sets it back to true.
     */
    private boolean recordEligible = true;
    private String invalidationReason = "";

    public RaceSession(ElytraCourse course, RaceGhost primaryGhost, RaceGhost secondaryGhost, boolean testMode) {
        this.course = course;
        this.primaryGhost = primaryGhost;
        this.secondaryGhost = secondaryGhost;
        this.testMode = testMode;
    }

    public UUID token() { return token; }
    public ElytraCourse course() { return course; }
    public RaceGhost primaryGhost() { return primaryGhost; }
    public RaceGhost secondaryGhost() { return secondaryGhost; }
    public boolean testMode() { return testMode; }
    public RacePhase phase() { return phase; }
    public void phase(RacePhase phase) { this.phase = phase; }
    public int targetIndex() { return targetIndex; }
    public void targetIndex(int value) { targetIndex = value; }
    public Vec3d previousPosition() { return previousPosition; }
    public void previousPosition(Vec3d value) { previousPosition = value; }
    public long previousTickNanos() { return previousTickNanos; }
    public void previousTickNanos(long value) { previousTickNanos = value; }
    public long goNanos() { return goNanos; }
    public void goNanos(long value) { goNanos = value; }
    public long raceStartNanos() { return raceStartNanos; }
    public void raceStartNanos(long value) { raceStartNanos = value; }
    public long lastCheckpointNanos() { return lastCheckpointNanos; }
    public void lastCheckpointNanos(long value) { lastCheckpointNanos = value; }
    public long missDeadlineNanos() { return missDeadlineNanos; }
    public void missDeadlineNanos(long value) { missDeadlineNanos = value; }
    public boolean frozen() { return frozen; }
    public void frozen(boolean value) { frozen = value; }
    public boolean attemptStarted() { return attemptStarted; }
    public void attemptStarted(boolean value) { attemptStarted = value; }
    /**
     * Uses pre-increment and returns the new count, so the first call after a reset returns 1.
     */
    public int incrementRecordTickCounter() { return ++recordTickCounter; }
    public void resetRecordTickCounter() { recordTickCounter = 0; }
    /**
     * splits, samples and triggeredBoosts return the live collections, so callers add to them
     * directly.
     */
    public List<Long> splits() { return splits; }
    public List<FlightSample> samples() { return samples; }
    public Set<UUID> triggeredBoosts() { return triggeredBoosts; }
    public boolean recordEligible() { return recordEligible; }
    public String invalidationReason() { return invalidationReason; }
    /**
     * A null reason is stored as an empty string, so invalidationReason never returns null.
     */
    public void invalidate(String reason) { recordEligible = false; invalidationReason = reason == null ? "" : reason; }
    public int rocketsUsed() { return rocketsUsed; }
    public void incrementRocketsUsed() { rocketsUsed++; }
    public String splitStatus() { return splitStatus; }
    public long splitStatusUntilNanos() { return splitStatusUntilNanos; }
    /**
     * Null text becomes empty; the expiry time is stored as given, without checks.
     */
    public void splitStatus(String value, long untilNanos) { splitStatus = value == null ? "" : value; splitStatusUntilNanos = untilNanos; }
}
