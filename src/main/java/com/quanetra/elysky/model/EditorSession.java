/*
 * Holds one player's editing state for a course. This covers the current mode, the targeted ring
 * and boost indices, the preview ring size and boost strength, and a stack of course snapshots for
 * undo. It stores only the course id, not the course itself. Its setters do no checks, so callers
 * must keep indices and values valid for the course.
 */
package com.quanetra.elysky.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

public final class EditorSession {
    private final UUID courseId;
    /**
     * undo() hands out this same deque, so callers push and pop the snapshots on it directly.
     */
    private final Deque<ElytraCourse> undo = new ArrayDeque<>();
    private EditorMode mode = EditorMode.ADD;
    /**
     * -1 means no ring is targeted; the boost index below uses the same value. Nothing here checks
     * an index against the course's lists.
     */
    private int targetRingIndex = -1;
    private int targetBoostIndex = -1;
    private RingSize previewSize = RingSize.MEDIUM;
    /**
     * The starting preview strength is positive, as BoostPortal requires of any portal.
     */
    private double previewBoostStrength = 1.35;
    private boolean creating;
    private boolean competitiveRevisionBumped;

    public EditorSession(UUID courseId) {
        this.courseId = courseId;
    }

    public UUID courseId() { return courseId; }
    public Deque<ElytraCourse> undo() { return undo; }
    public EditorMode mode() { return mode; }
    public void mode(EditorMode mode) { this.mode = mode; }
    public int targetRingIndex() { return targetRingIndex; }
    public void targetRingIndex(int index) { this.targetRingIndex = index; }
    public int targetBoostIndex() { return targetBoostIndex; }
    public void targetBoostIndex(int index) { this.targetBoostIndex = index; }
    public RingSize previewSize() { return previewSize; }
    public void previewSize(RingSize size) { this.previewSize = size; }
    public double previewBoostStrength() { return previewBoostStrength; }
    public void previewBoostStrength(double strength) { this.previewBoostStrength = strength; }
    public boolean creating() { return creating; }
    public void creating(boolean creating) { this.creating = creating; }
    public boolean competitiveRevisionBumped() { return competitiveRevisionBumped; }
    public void competitiveRevisionBumped(boolean value) { this.competitiveRevisionBumped = value; }
}
