/*
 * Holds a course definition: identity and metadata, a start, ordered rings, boost portals, a
 * finish and guidance segments. The id, key and creation time are fixed, and the other fields can
 * be replaced. The three lists are the course's own copies, and callers edit them through the
 * lists the getters return. copy and restoreFrom give snapshot and rollback: copy builds a
 * separate course with new lists, and restoreFrom writes every changeable field back into this
 * object, so existing references see the restored state.
 */
package com.quanetra.elysky.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class ElytraCourse {
    private final UUID id;
    private String name;
    private final String key;
    private String worldName;
    private UUID worldId;
    private boolean active;
    private final long createdAt;
    private int revision;
    private boolean publishedOnce;
    private String description;
    private String iconMaterial;
    private CourseDifficulty difficulty;
    private String permissionNode;
    private CompetitionSetting competitionSetting;
    private CourseStart start;
    private final List<CourseRing> rings;
    private final List<BoostPortal> boostPortals;
    private CourseRing finish;
    private final List<GuidanceSegment> guidance;

    public ElytraCourse(UUID id, String key, String name, String worldName, UUID worldId, boolean active, long createdAt, int revision, boolean publishedOnce, String description, String iconMaterial, CourseDifficulty difficulty, String permissionNode, CompetitionSetting competitionSetting, CourseStart start, List<CourseRing> rings, List<BoostPortal> boostPortals, CourseRing finish, List<GuidanceSegment> guidance) {
        this.id = Objects.requireNonNull(id);
        this.key = Objects.requireNonNull(key);
        this.name = Objects.requireNonNull(name);
        this.worldName = Objects.requireNonNull(worldName);
        this.worldId = Objects.requireNonNull(worldId);
        this.active = active;
        this.createdAt = createdAt;
        // Revision is held at 1 or more: 0 or -5 becomes 1. The setter applies the same clamp.
        this.revision = Math.max(1, revision);
        this.publishedOnce = publishedOnce;
        this.description = description == null ? "" : description;
        // A null or blank icon falls back to "ELYTRA"; the setter does the same.
        this.iconMaterial = iconMaterial == null || iconMaterial.isBlank() ? "ELYTRA" : iconMaterial;
        this.difficulty = difficulty == null ? CourseDifficulty.NONE : difficulty;
        this.permissionNode = permissionNode == null ? "" : permissionNode;
        this.competitionSetting = competitionSetting == null ? CompetitionSetting.INHERIT : competitionSetting;
        // start and finish may be null; complete() reports whether both are present.
        this.start = start;
        // The lists are copied, so later changes to the caller's lists do not reach this course. A
        // null list makes the ArrayList constructor throw NullPointerException.
        this.rings = new ArrayList<>(rings);
        this.boostPortals = new ArrayList<>(boostPortals);
        this.finish = finish;
        this.guidance = new ArrayList<>(guidance);
    }

    public UUID id() { return id; }
    public String key() { return key; }
    public String name() { return name; }
    public void name(String name) { this.name = name; }
    public String worldName() { return worldName; }
    public void worldName(String worldName) { this.worldName = worldName; }
    public UUID worldId() { return worldId; }
    public void worldId(UUID worldId) { this.worldId = Objects.requireNonNull(worldId); }
    public boolean active() { return active; }
    public void active(boolean active) { this.active = active; }
    public long createdAt() { return createdAt; }
    public int revision() { return revision; }
    public void revision(int revision) { this.revision = Math.max(1, revision); }
    public boolean publishedOnce() { return publishedOnce; }
    public void publishedOnce(boolean value) { this.publishedOnce = value; }
    public String description() { return description; }
    public void description(String description) { this.description = description == null ? "" : description; }
    public String iconMaterial() { return iconMaterial; }
    public void iconMaterial(String iconMaterial) { this.iconMaterial = iconMaterial == null || iconMaterial.isBlank() ? "ELYTRA" : iconMaterial; }
    public CourseDifficulty difficulty() { return difficulty; }
    public void difficulty(CourseDifficulty difficulty) { this.difficulty = difficulty == null ? CourseDifficulty.NONE : difficulty; }
    public String permissionNode() { return permissionNode; }
    /**
     * Trims surrounding whitespace, and null becomes the empty string.
     */
    public void permissionNode(String permissionNode) { this.permissionNode = permissionNode == null ? "" : permissionNode.trim(); }
    public CompetitionSetting competitionSetting() { return competitionSetting; }
    public void competitionSetting(CompetitionSetting value) { competitionSetting = value == null ? CompetitionSetting.INHERIT : value; }
    public CourseStart start() { return start; }
    public void start(CourseStart start) { this.start = start; }
    /**
     * This returns the course's own list, so adding, removing or replacing rings changes this
     * course directly. The same holds for boostPortals and guidance.
     */
    public List<CourseRing> rings() { return rings; }
    public List<BoostPortal> boostPortals() { return boostPortals; }
    public CourseRing finish() { return finish; }
    public void finish(CourseRing finish) { this.finish = finish; }
    public List<GuidanceSegment> guidance() { return guidance; }

    /**
     * A course needs a start, a finish and at least one ring. Boost portals and guidance are
     * optional.
     */
    public boolean complete() {
        return start != null && !rings.isEmpty() && finish != null;
    }

    /**
     * The copy gets new lists holding the same elements, so list edits on one do not affect the
     * other. The ring, portal and segment records and the start object are shared between both.
     * Passing through the constructor reapplies the defaults and the revision clamp, which the
     * stored values already meet.
     */
    public ElytraCourse copy() {
        return new ElytraCourse(id, key, name, worldName, worldId, active, createdAt, revision, publishedOnce, description, iconMaterial, difficulty, permissionNode, competitionSetting, start, rings, boostPortals, finish, guidance);
    }

    /**
     * id, key and createdAt are final and are not restored. Each list is cleared and refilled in
     * place rather than replaced, so a list obtained earlier from rings(), boostPortals() or
     * guidance() shows the restored contents. Fields are assigned directly without the setters'
     * defaults, because other already holds values that passed them.
     */
    public void restoreFrom(ElytraCourse other) {
        name = other.name;
        worldName = other.worldName;
        worldId = other.worldId;
        active = other.active;
        revision = other.revision;
        publishedOnce = other.publishedOnce;
        description = other.description;
        iconMaterial = other.iconMaterial;
        difficulty = other.difficulty;
        permissionNode = other.permissionNode;
        competitionSetting = other.competitionSetting;
        start = other.start;
        rings.clear();
        rings.addAll(other.rings);
        boostPortals.clear();
        boostPortals.addAll(other.boostPortals);
        finish = other.finish;
        guidance.clear();
        guidance.addAll(other.guidance);
    }
}
