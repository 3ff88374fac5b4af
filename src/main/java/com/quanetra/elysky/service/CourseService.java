/*
 * Holds the courses loaded from storage in memory and routes creation, edits, guidance rebuilds,
 * validation and deletion through them. Edits follow copy-then-commit: a candidate copy is changed
 * and saved, and only after a successful save does restoreFrom overwrite the live object, so a
 * failed write leaves the live course as it was. Guidance work runs the planner against the
 * course's world and needs that world loaded through Bukkit; otherwise it returns an all-false
 * RebuildResult. Deletion archives the course, its records and its leaderboard before removing it
 * from the map.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.model.BoostPortal;
import com.quanetra.elysky.model.CompetitionSetting;
import com.quanetra.elysky.model.CourseDifficulty;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.GuidanceSegment;
import com.quanetra.elysky.storage.CourseStorage;
import com.quanetra.elysky.storage.FlightRecordStorage;
import com.quanetra.elysky.storage.LeaderboardStorage;
import com.quanetra.elysky.util.Vec3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CourseService {
    private final JavaPlugin plugin;
    private final CourseStorage storage;
    private final FlightRecordStorage recordStorage;
    private final LeaderboardStorage leaderboardStorage;
    private final GuidancePlanner planner;
    /**
     * Keyed by course id; listing methods sort by name, so insertion order only decides which
     * match findFirst returns.
     */
    private final Map<UUID, ElytraCourse> courses = new LinkedHashMap<>();

    public CourseService(
            JavaPlugin plugin,
            CourseStorage storage,
            FlightRecordStorage recordStorage,
            LeaderboardStorage leaderboardStorage,
            GuidancePlanner planner
    ) throws IOException {
        this.plugin = plugin;
        this.storage = storage;
        this.recordStorage = recordStorage;
        this.leaderboardStorage = leaderboardStorage;
        this.planner = planner;
        // An IOException while loading propagates, so the service is never built with a partially
        // loaded map.
        courses.putAll(storage.loadAll());
    }

    public List<ElytraCourse> all() {
        // Sorted case-insensitively by display name; Stream.toList yields an unmodifiable list.
        return courses.values().stream()
                .sorted(Comparator.comparing(ElytraCourse::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public List<ElytraCourse> activeCourses() {
        // A course must be open, complete and in a currently loaded world; a course whose world is
        // unloaded drops out until the world loads.
        return courses.values().stream()
                .filter(ElytraCourse::active)
                .filter(ElytraCourse::complete)
                .filter(course -> Bukkit.getWorld(course.worldId()) != null)
                .sorted(Comparator.comparing(ElytraCourse::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public List<ElytraCourse> availableCourses(Player player) {
        return activeCourses().stream()
                .filter(course -> canAccess(player, course))
                .toList();
    }

    public boolean canAccess(Player player, ElytraCourse course) {
        return course.permissionNode().isBlank() || player.hasPermission(course.permissionNode());
    }

    /**
     * Names compare after trimming, lowercasing and collapsing whitespace, so " Sky  RUN" matches
     * "sky run"; null yields empty.
     */
    public Optional<ElytraCourse> find(String name) {
        if (name == null) return Optional.empty();
        String target = normalize(name);
        return courses.values().stream()
                .filter(course -> normalize(course.name()).equals(target))
                .findFirst();
    }

    public Optional<ElytraCourse> find(UUID id) {
        return Optional.ofNullable(courses.get(id));
    }

    public Optional<ElytraCourse> findByKey(String key) {
        if (key == null) return Optional.empty();
        // Only trimmed and lowercased, then compared exactly, which matches the lowercase
        // hyphenated keys uniqueKey produces.
        String target = key.trim().toLowerCase(Locale.ROOT);
        return courses.values().stream()
                .filter(course -> course.key().equals(target))
                .findFirst();
    }

    public Optional<ElytraCourse> findNameOrKey(String value) {
        Optional<ElytraCourse> byKey = findByKey(value);
        // A key match wins; if a string is one course's key and another course's name, the key
        // owner is returned.
        return byKey.isPresent() ? byKey : find(value);
    }

    public ElytraCourse create(String name, World world) throws IOException {
        String trimmed = normalizeDisplayName(name);
        // Length is checked after whitespace is collapsed; a null name becomes "" and fails here.
        if (trimmed.isBlank() || trimmed.length() > 64) {
            throw new IllegalArgumentException("Course names must contain 1 to 64 characters.");
        }
        if (find(trimmed).isPresent()) {
            throw new IllegalArgumentException("A course with that name already exists.");
        }
        UUID id = UUID.randomUUID();
        String key = uniqueKey(trimmed);
        ElytraCourse course = new ElytraCourse(
                id,
                key,
                trimmed,
                world.getName(),
                world.getUID(),
                false,
                System.currentTimeMillis(),
                1,
                false,
                "",
                "ELYTRA",
                CourseDifficulty.NONE,
                "",
                CompetitionSetting.INHERIT,
                null,
                List.of(),
                List.of(),
                null,
                List.of()
        );
        // Saved before it enters the map, so a storage failure throws and leaves the map
        // unchanged.
        storage.save(course);
        courses.put(course.id(), course);
        return course;
    }

    /**
     * Callers must check the result: false means the IOException was logged and the live course
     * was not touched.
     */
    public boolean commit(ElytraCourse live, ElytraCourse candidate) {
        try {
            storage.save(candidate);
            live.restoreFrom(candidate);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save Ely-sky course " + live.name() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * The mutation only ever sees the copy, so its changes reach the live course only if the save
     * succeeds.
     */
    public boolean mutate(ElytraCourse live, Consumer<ElytraCourse> mutation) {
        ElytraCourse candidate = live.copy();
        mutation.accept(candidate);
        return commit(live, candidate);
    }

    /**
     * With bumpRevision, a live revision of 3 gives the candidate 4; any course published at least
     * once is forced closed and must be reactivated after a geometry change.
     */
    public RebuildResult commitGeometry(ElytraCourse live, ElytraCourse candidate, boolean bumpRevision) {
        if (bumpRevision) {
            candidate.revision(live.revision() + 1);
        }
        if (live.publishedOnce()) {
            candidate.active(false);
        }
        return rebuildAndCommit(live, candidate);
    }

    public RebuildResult rebuildGuidance(ElytraCourse course) {
        return rebuildAndCommit(course, course.copy());
    }

    public RebuildResult rebuildSegment(ElytraCourse course, int segmentIndex) {
        World world = Bukkit.getWorld(course.worldId());
        if (world == null) return new RebuildResult(false, false, false);
        ElytraCourse candidate = course.copy();
        int count = planner.segmentCount(candidate, world);
        // Valid indices are 0 to count - 1 for the planner's current segment count; anything else
        // returns all-false without saving.
        if (segmentIndex < 0 || segmentIndex >= count) return new RebuildResult(false, false, false);
        GuidanceSegment segment = planner.rebuildSegment(candidate, world, segmentIndex);
        // Pads with empty placeholder segments or trims so the list length equals count before
        // set, e.g. 3 stored segments and count 5 adds two placeholders, then index 4 is replaced.
        while (candidate.guidance().size() < count) {
            candidate.guidance().add(new GuidanceSegment(List.of(), false, false));
        }
        while (candidate.guidance().size() > count) {
            candidate.guidance().removeLast();
        }
        candidate.guidance().set(segmentIndex, segment);
        // Unlike a full rebuild, the terrain flags describe only this one segment, not the whole
        // course.
        return new RebuildResult(commit(course, candidate), segment.terrainVerified(), segment.clear());
    }

    public boolean rename(ElytraCourse live, String newName) {
        String trimmed = normalizeDisplayName(newName);
        if (trimmed.isBlank() || trimmed.length() > 64) return false;
        Optional<ElytraCourse> collision = find(trimmed);
        // A collision with the same course is allowed, so changing only the case or spacing of a
        // name succeeds.
        if (collision.isPresent() && !collision.get().id().equals(live.id())) return false;
        ElytraCourse candidate = live.copy();
        // Only the display name is set on the candidate; uniqueKey is not called here.
        candidate.name(trimmed);
        return commit(live, candidate);
    }

    public boolean setMetadata(ElytraCourse course, String field, String value) {
        // Field names match in any case; an unknown or null field falls to default and returns
        // false without saving.
        String key = field == null ? "" : field.toLowerCase(Locale.ROOT);
        ElytraCourse candidate = course.copy();
        try {
            switch (key) {
                case "description" -> candidate.description(value == null ? "" : value.trim());
                case "icon" -> {
                    Material material = Material.matchMaterial(value == null ? "" : value.trim());
                    // matchMaterial returns null for unknown names; air types are rejected as
                    // icons as well.
                    if (material == null || material.isAir()) return false;
                    candidate.iconMaterial(material.name());
                }
                // Enum valueOf throws IllegalArgumentException on an unknown name, which the catch
                // below turns into false.
                case "difficulty" -> candidate.difficulty(CourseDifficulty.valueOf((value == null ? "NONE" : value).trim().toUpperCase(Locale.ROOT)));
                // Null or "none" in any case clears the node, which opens the course to every
                // player.
                case "permission" -> candidate.permissionNode(value == null || value.equalsIgnoreCase("none") ? "" : value.trim());
                case "competition" -> candidate.competitionSetting(CompetitionSetting.valueOf((value == null ? "INHERIT" : value).trim().toUpperCase(Locale.ROOT)));
                default -> { return false; }
            }
        } catch (IllegalArgumentException exception) {
            return false;
        }
        return commit(course, candidate);
    }

    private RebuildResult rebuildAndCommit(ElytraCourse live, ElytraCourse candidate) {
        World world = Bukkit.getWorld(candidate.worldId());
        if (world == null) return new RebuildResult(false, false, false);
        // The whole guidance list is replaced with the planner's output.
        List<GuidanceSegment> segments = planner.rebuild(candidate, world);
        candidate.guidance().clear();
        candidate.guidance().addAll(segments);
        // allMatch is true for an empty segment list, so a course with no segments reports
        // verified and clear.
        boolean verified = segments.stream().allMatch(GuidanceSegment::terrainVerified);
        boolean clear = segments.stream().allMatch(GuidanceSegment::clear);
        return new RebuildResult(commit(live, candidate), verified, clear);
    }

    public boolean delete(ElytraCourse course) {
        // Archiving runs before any removal; the course leaves the map only after every archive
        // step and the active delete succeed, otherwise false is returned.
        try {
            storage.archiveCourse(course);
            recordStorage.archiveCourse(course.id());
            leaderboardStorage.archiveCourse(course.id());
            storage.deleteActive(course);
            courses.remove(course.id());
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not archive/delete Ely-sky course " + course.name() + ": " + exception.getMessage());
            return false;
        }
        // Cleanup of the old replay and leaderboard directories is best effort: failures are only
        // warnings and delete still returns true.
        try {
            recordStorage.deleteCourse(course.id());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not clean old replay directory for " + course.name() + ": " + exception.getMessage());
        }
        try {
            leaderboardStorage.deleteCourse(course.id());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not clean old leaderboard directory for " + course.name() + ": " + exception.getMessage());
        }
        return true;
    }

    public boolean setActive(ElytraCourse course, boolean active) {
        // An incomplete course cannot be opened; activating also marks it published once, which
        // makes later geometry commits close it again, while deactivating leaves that mark alone.
        if (active && !course.complete()) return false;
        return mutate(course, candidate -> {
            candidate.active(active);
            if (active) candidate.publishedOnce(true);
        });
    }

    public ValidationResult validate(ElytraCourse course) {
        // Issues block readiness; warnings are reported but do not affect ready.
        List<String> issues = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        World world = Bukkit.getWorld(course.worldId());
        if (world == null) issues.add("Course world is not loaded.");
        if (course.start() == null) issues.add("Start is missing.");
        if (course.rings().isEmpty()) issues.add("At least one timed ring is required.");
        if (course.finish() == null) issues.add("Finish is missing.");
        for (int i = 0; i < course.boostPortals().size(); i++) {
            BoostPortal boost = course.boostPortals().get(i);
            // A position equal to the ring count, meaning after the last ring, is accepted; one
            // above it is an issue.
            if (boost.afterRingIndex() > course.rings().size()) {
                issues.add("Boost Portal " + (i + 1) + " has an invalid route position.");
            }
        }
        // With no loaded world, expected is 0, so the segment loop below is skipped.
        int expected = world == null ? 0 : planner.segmentCount(course, world);
        int valid = 0;
        // A count mismatch is reported only for complete courses in a loaded world.
        if (course.complete() && world != null && course.guidance().size() != expected) {
            issues.add("Guidance has " + course.guidance().size() + " segments; expected " + expected + ". Refresh the trail.");
        }
        // Only the first min(expected, size) segments are inspected; valid counts those that are
        // both terrain-verified and clear.
        for (int i = 0; i < Math.min(expected, course.guidance().size()); i++) {
            GuidanceSegment segment = course.guidance().get(i);
            if (!segment.terrainVerified()) {
                warnings.add("Guidance segment " + (i + 1) + " could not be terrain-verified because required chunks were unavailable.");
            } else if (!segment.clear()) {
                warnings.add("Guidance segment " + (i + 1) + " uses a fallback route that intersects terrain.");
            } else {
                valid++;
            }
        }
        boolean ready = issues.isEmpty() && course.complete() && world != null;
        return new ValidationResult(ready, List.copyOf(issues), List.copyOf(warnings), expected, valid);
    }

    /**
     * Sums straight-line distances between consecutive points inside each segment; no distance is
     * added between segments, and no guidance gives 0.
     */
    public double courseDistance(ElytraCourse course) {
        double sum = 0.0;
        for (GuidanceSegment segment : course.guidance()) {
            List<Vec3d> points = segment.points();
            for (int i = 1; i < points.size(); i++) {
                sum += points.get(i - 1).distance(points.get(i));
            }
        }
        return sum;
    }

    public void flushAll() {
        // Iterates a copy of the values; a failed save is logged and the remaining courses are
        // still saved.
        for (ElytraCourse course : new ArrayList<>(courses.values())) {
            try {
                storage.save(course);
            } catch (IOException exception) {
                plugin.getLogger().severe("Could not flush Ely-sky course " + course.name() + ": " + exception.getMessage());
            }
        }
    }

    /**
     * Example: "Sky Run!!" becomes "sky-run", and if that is taken, "sky-run-2", then "sky-run-3".
     * A name with no ASCII letters or digits becomes "course". Before a suffix the base is cut, so
     * the key stays within the 64 characters that loading accepts.
     */
    private String uniqueKey(String displayName) {
        String base = displayName.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-|-$", "");
        if (base.isBlank()) base = "course";
        String candidate = base;
        int suffix = 2;
        while (findByKey(candidate).isPresent()) {
            // The suffix is read before it is incremented, so the first retry uses 2.
            String end = "-" + suffix++;
            candidate = base.substring(0, Math.min(base.length(), 64 - end.length())).replaceAll("-$", "") + end;
        }
        return candidate;
    }

    /**
     * No null handling; find checks for null before calling this.
     */
    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Unlike normalize, case is kept because the result becomes the stored display name.
     */
    private static String normalizeDisplayName(String value) {
        return value == null ? "" : value.trim().replaceAll("\\s+", " ");
    }

    /**
     * rebuilt is the commit result; the other two flags describe the planned guidance even when
     * the save failed.
     */
    public record RebuildResult(boolean rebuilt, boolean terrainVerified, boolean clear) {}

    public record ValidationResult(
            boolean ready,
            List<String> issues,
            List<String> warnings,
            int expectedGuidanceSegments,
            int validGuidanceSegments
    ) {}
}
