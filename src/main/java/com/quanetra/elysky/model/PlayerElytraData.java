/*
 * Holds one player's settings and per-course data: stats keyed by course id and then revision, and
 * ghost settings keyed by course id. The stats and ghostSettings lookups create missing entries,
 * while the existing variants only look up and may return null. The default ghost choices seed
 * each new ghost settings entry, and copy builds a deep copy of both maps.
 */
package com.quanetra.elysky.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerElytraData {
    private final UUID uuid;
    private String lastKnownName;
    private boolean guidanceTrail = true;
    private GhostSelectionType defaultPrimaryGhost = GhostSelectionType.PERSONAL_BEST;
    private GhostSelectionType defaultSecondaryGhost = GhostSelectionType.SERVER_RECORD;
    private PlayerSkin skin = PlayerSkin.empty();
    /**
     * Every accessor folds revisions below 1 into revision 1, so revision 0 and revision 1 share
     * one entry.
     */
    private final Map<UUID, Map<Integer, PlayerCourseStats>> stats = new HashMap<>();
    private final Map<UUID, CourseGhostSettings> ghostSettings = new HashMap<>();

    public PlayerElytraData(UUID uuid, String lastKnownName) {
        this.uuid = uuid;
        this.lastKnownName = lastKnownName;
    }

    public UUID uuid() { return uuid; }
    public String lastKnownName() { return lastKnownName; }
    public void lastKnownName(String name) { lastKnownName = name; }
    public boolean guidanceTrail() { return guidanceTrail; }
    public void guidanceTrail(boolean value) { guidanceTrail = value; }
    public GhostSelectionType defaultPrimaryGhost() { return defaultPrimaryGhost; }
    public void defaultPrimaryGhost(GhostSelectionType value) { defaultPrimaryGhost = sanitizeDefault(value, GhostSelectionType.PERSONAL_BEST); }
    public GhostSelectionType defaultSecondaryGhost() { return defaultSecondaryGhost; }
    public void defaultSecondaryGhost(GhostSelectionType value) { defaultSecondaryGhost = sanitizeDefault(value, GhostSelectionType.SERVER_RECORD); }
    public PlayerSkin skin() { return skin; }
    public void skin(PlayerSkin value) { skin = value == null ? PlayerSkin.empty() : value; }

    /**
     * Returns the live map, so changes made through it affect this object directly.
     */
    public Map<UUID, Map<Integer, PlayerCourseStats>> stats() { return stats; }

    public PlayerCourseStats stats(UUID courseId, int revision) {
        // Creates the course and revision entries if they are missing, so this call always returns
        // a non-null stats object that is already stored.
        return stats.computeIfAbsent(courseId, ignored -> new HashMap<>())
                .computeIfAbsent(Math.max(1, revision), ignored -> new PlayerCourseStats());
    }

    public PlayerCourseStats existingStats(UUID courseId, int revision) {
        Map<Integer, PlayerCourseStats> revisions = stats.get(courseId);
        return revisions == null ? null : revisions.get(Math.max(1, revision));
    }

    public boolean removeStats(UUID courseId, int revision) {
        Map<Integer, PlayerCourseStats> revisions = stats.get(courseId);
        if (revisions == null) return false;
        boolean removed = revisions.remove(Math.max(1, revision)) != null;
        // Drops the course entry once its last revision is gone, so no empty inner maps remain.
        if (revisions.isEmpty()) stats.remove(courseId);
        return removed;
    }

    public CourseGhostSettings ghostSettings(UUID courseId) {
        // New settings take a snapshot of the current defaults. Changing a default later does not
        // alter settings already created for a course.
        return ghostSettings.computeIfAbsent(courseId, ignored -> new CourseGhostSettings(
                GhostSelection.of(defaultPrimaryGhost), GhostSelection.of(defaultSecondaryGhost)));
    }

    public CourseGhostSettings existingGhostSettings(UUID courseId) {
        return ghostSettings.get(courseId);
    }

    public Map<UUID, CourseGhostSettings> ghostSettings() { return ghostSettings; }

    public PlayerElytraData copy() {
        PlayerElytraData copy = new PlayerElytraData(uuid, lastKnownName);
        copy.guidanceTrail = guidanceTrail;
        copy.defaultPrimaryGhost = defaultPrimaryGhost;
        copy.defaultSecondaryGhost = defaultSecondaryGhost;
        // The skin is shared, not copied; stats and ghost settings are copied entry by entry
        // through their own copy methods.
        copy.skin = skin;
        stats.forEach((courseId, revisions) -> {
            Map<Integer, PlayerCourseStats> target = copy.stats.computeIfAbsent(courseId, ignored -> new HashMap<>());
            revisions.forEach((revision, value) -> target.put(revision, value.copy()));
        });
        ghostSettings.forEach((courseId, value) -> copy.ghostSettings.put(courseId, value.copy()));
        return copy;
    }

    private static GhostSelectionType sanitizeDefault(GhostSelectionType value, GhostSelectionType fallback) {
        // Null and LEADERBOARD_PLAYER are not accepted as defaults and are replaced by the given
        // fallback.
        return value == null || value == GhostSelectionType.LEADERBOARD_PLAYER ? fallback : value;
    }
}
