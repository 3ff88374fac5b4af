/*
 * Stores elytra courses as one YAML file per course in the plugin's "courses" folder, with each
 * file named after the course key. loadAll reads every .yml file in sorted order through load,
 * which checks each field strictly and fills defaults for older data versions. It then rejects a
 * course whose UUID, normalized name or key was already taken by an earlier file. A file that
 * fails any step is moved to a quarantine folder and skipped, so one bad file does not stop the
 * rest from loading. Files with an older version, or whose name does not match the key, are
 * rewritten through migrateFile; save, archiveCourse and deleteActive all find the file through
 * pathFor.
 */
package com.quanetra.elysky.storage;

import com.quanetra.elysky.model.BoostPortal;
import com.quanetra.elysky.model.CompetitionSetting;
import com.quanetra.elysky.model.CourseDifficulty;
import com.quanetra.elysky.model.CourseRing;
import com.quanetra.elysky.model.CourseStart;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.GuidanceSegment;
import com.quanetra.elysky.model.RingSize;
import com.quanetra.elysky.util.AtomicYaml;
import com.quanetra.elysky.util.Vec3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CourseStorage {
    private final JavaPlugin plugin;
    private final Path folder;
    private final Path archiveFolder;
    private final Path quarantineFolder;

    /**
     * Pairs a parsed course with the version read from its file, so loadAll can decide whether the
     * file must be rewritten.
     */
    private record LoadedCourse(ElytraCourse course, int dataVersion) {}

    /**
     * serialize always writes this version, and load rejects anything above it; lower versions are
     * accepted and then rewritten at this version.
     */
    private static final int DATA_VERSION = 5;

    /**
     * Creates the active, archive and quarantine folders up front; a folder that already exists is
     * not an error, and failure to create one aborts construction.
     */
    public CourseStorage(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.folder = plugin.getDataFolder().toPath().resolve("courses");
        this.archiveFolder = plugin.getDataFolder().toPath().resolve("archived-courses");
        this.quarantineFolder = plugin.getDataFolder().toPath().resolve("quarantine").resolve("courses");
        Files.createDirectories(folder);
        Files.createDirectories(archiveFolder);
        Files.createDirectories(quarantineFolder);
    }

    /**
     * Returns courses keyed by UUID in insertion order, which follows the sorted file order; when
     * two files clash, the file sorted first is kept and the later one is quarantined.
     */
    public Map<UUID, ElytraCourse> loadAll() throws IOException {
        Map<UUID, ElytraCourse> result = new LinkedHashMap<>();
        Map<String, UUID> names = new LinkedHashMap<>();
        Map<String, UUID> keys = new LinkedHashMap<>();
        try (Stream<Path> stream = Files.list(folder)) {
            // Sorting makes the load order, and therefore which duplicate survives, the same on
            // every run.
            List<Path> paths = stream.filter(path -> path.getFileName().toString().endsWith(".yml")).sorted().toList();
            for (Path path : paths) {
                try {
                    LoadedCourse loaded = load(path);
                    ElytraCourse course = loaded.course();
                    if (result.containsKey(course.id())) {
                        throw new IOException("duplicate course UUID " + course.id());
                    }
                    // Names are compared after trimming, lower-casing and collapsing whitespace,
                    // so "Sky  Run" and " sky run" count as the same name.
                    String normalized = normalize(course.name());
                    if (names.containsKey(normalized)) {
                        throw new IOException("duplicate course name '" + course.name() + "'");
                    }
                    if (keys.containsKey(course.key())) {
                        throw new IOException("duplicate course key '" + course.key() + "'");
                    }
                    Path target = pathFor(course);
                    // A version below DATA_VERSION, or a file name other than key.yml, triggers a
                    // rewrite; e.g. a v4 file "old.yml" whose derived key is "sky-run-3f2a9c1d"
                    // ends up as "sky-run-3f2a9c1d.yml" at version 5. The maps are filled only
                    // after this succeeds, so a failed migration leaves no trace of the course.
                    if (loaded.dataVersion() != DATA_VERSION || !path.equals(target)) {
                        migrateFile(path, target, course);
                    }
                    result.put(course.id(), course);
                    names.put(normalized, course.id());
                    keys.put(course.key(), course.id());
                } catch (Exception exception) {
                    quarantine(path, "load-failed");
                    plugin.getLogger().severe("Skipping course " + path.getFileName() + ": "
                            + exception.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Writes to the path derived from the current key, replacing whatever file is at that path.
     */
    public void save(ElytraCourse course) throws IOException {
        AtomicYaml.save(serialize(course), pathFor(course));
    }

    /**
     * Copies rather than moves, so the active file stays in place and deleteActive is a separate
     * call. The epoch-millisecond prefix keeps several archives of the same course apart;
     * Files.copy without REPLACE_EXISTING fails if the target name already exists.
     */
    public void archiveCourse(ElytraCourse course) throws IOException {
        Path source = pathFor(course);
        if (!Files.exists(source)) throw new IOException("course file is missing: " + source);
        Files.createDirectories(archiveFolder);
        Path archived = archiveFolder.resolve(Instant.now().toEpochMilli() + "-" + source.getFileName());
        Files.copy(source, archived, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * deleteIfExists returns false when there was no file, and that case is reported as an error
     * rather than ignored.
     */
    public void deleteActive(ElytraCourse course) throws IOException {
        Path source = pathFor(course);
        if (!Files.deleteIfExists(source)) throw new IOException("course file is missing: " + source);
    }

    /**
     * Builds the version 5 layout that load reads back; start and finish are left out when null,
     * and load turns their absence back into null.
     */
    private YamlConfiguration serialize(ElytraCourse course) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        yaml.set("id", course.id().toString());
        yaml.set("key", course.key());
        yaml.set("name", course.name());
        yaml.set("world-name", course.worldName());
        yaml.set("world-uuid", course.worldId().toString());
        yaml.set("active", course.active());
        yaml.set("created-at", course.createdAt());
        yaml.set("competitive-revision", course.revision());
        yaml.set("published-once", course.publishedOnce());
        yaml.set("metadata.description", course.description());
        yaml.set("metadata.icon", course.iconMaterial());
        yaml.set("metadata.difficulty", course.difficulty().name());
        yaml.set("metadata.permission", course.permissionNode());
        yaml.set("competition", course.competitionSetting().name());
        if (course.start() != null) writeStart(yaml, "start", course.start());

        List<Map<String, Object>> rings = new ArrayList<>();
        for (CourseRing ring : course.rings()) rings.add(serializeRing(ring));
        yaml.set("rings", rings);

        List<Map<String, Object>> boosts = new ArrayList<>();
        for (BoostPortal portal : course.boostPortals()) boosts.add(serializeBoost(portal));
        yaml.set("boost-portals", boosts);

        if (course.finish() != null) yaml.set("finish", serializeRing(course.finish()));
        // Segments go under numeric keys "0", "1", ... in list order; load sorts them as integers,
        // so "10" stays after "9".
        for (int i = 0; i < course.guidance().size(); i++) {
            GuidanceSegment segment = course.guidance().get(i);
            String base = "guidance.segments." + i;
            yaml.set(base + ".terrain-verified", segment.terrainVerified());
            yaml.set(base + ".clear", segment.clear());
            List<Map<String, Object>> points = new ArrayList<>();
            for (Vec3d point : segment.points()) points.add(Map.of("x", point.x(), "y", point.y(), "z", point.z()));
            yaml.set(base + ".points", points);
        }
        return yaml;
    }

    /**
     * Reads and checks one file, throwing on the first bad field; fields added in later versions
     * get fixed defaults when the stored version is older.
     */
    private LoadedCourse load(Path file) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        // Integer.MIN_VALUE as the fallback makes a missing data-version fail the range check
        // below.
        int version = strictInt(yaml, "data-version", Integer.MIN_VALUE);
        if (version < 1 || version > DATA_VERSION) throw new IOException("unsupported data-version " + version);
        UUID id = UUID.fromString(require(yaml.getString("id"), "id"));
        // The name is trimmed before the 64-character check, so surrounding spaces do not count.
        String name = require(yaml.getString("name"), "name").trim();
        if (name.length() > 64) throw new IOException("course name exceeds 64 characters");
        // Before v5 no key was stored. It is derived as the name slug, cut to 55 characters so the
        // key fits 64, plus the first 8 UUID characters, e.g. name "Sky Run!" with an id starting
        // "3f2a9c1d" gives "sky-run-3f2a9c1d".
        String key = version >= 5
                ? require(yaml.getString("key"), "key").trim().toLowerCase(Locale.ROOT)
                : legacyKey(name, id);
        // The key must be lowercase letters and digits in runs joined by single hyphens, so
        // "sky-run" passes while "sky--run", "-sky" and "Sky" fail; derived legacy keys must pass
        // the same test.
        if (!key.matches("[a-z0-9]+(?:-[a-z0-9]+)*") || key.length() > 64) throw new IOException("invalid course key " + key);

        String worldName;
        UUID worldId;
        if (version == 1) {
            // Version 1 stored only the world name; its UUID comes from the currently loaded world.
            worldName = require(yaml.getString("world"), "world");
            // Bukkit.getWorld returns null for a world that is not loaded, so a v1 file can only
            // migrate while its world is loaded.
            World world = Bukkit.getWorld(worldName);
            if (world == null) throw new IOException("legacy v1 course world '" + worldName + "' is not currently loaded; cannot establish world UUID safely");
            worldId = world.getUID();
        } else {
            worldName = require(yaml.getString("world-name"), "world-name");
            worldId = UUID.fromString(require(yaml.getString("world-uuid"), "world-uuid"));
        }

        boolean active = strictBoolean(yaml, "active", false);
        // Long.MIN_VALUE marks a missing value here; a stored value equal to it is also reported
        // as missing.
        long createdAt = strictLong(yaml, "created-at", Long.MIN_VALUE);
        if (createdAt == Long.MIN_VALUE) throw new IOException("missing created-at");
        if (createdAt < 0) throw new IOException("created-at must not be negative");
        // Files before v3 get revision 1, and publishedOnce copies the active flag, which is also
        // the fallback when a v3+ file omits published-once.
        int revision = version >= 3 ? strictInt(yaml, "competitive-revision", 1) : 1;
        boolean publishedOnce = version >= 3 ? strictBoolean(yaml, "published-once", active) : active;
        if (revision < 1) throw new IOException("competitive-revision must be positive");
        // Unlike the checks elsewhere, these metadata strings use plain getString with defaults
        // and are not type-checked.
        String description = version >= 3 ? yaml.getString("metadata.description", "") : "";
        String icon = version >= 3 ? yaml.getString("metadata.icon", "ELYTRA") : "ELYTRA";
        String permission = version >= 3 ? yaml.getString("metadata.permission", "") : "";
        CourseDifficulty difficulty = CourseDifficulty.NONE;
        CompetitionSetting competition = CompetitionSetting.INHERIT;
        if (version >= 3) {
            // The difficulty name is trimmed and upper-cased before lookup, so " hard" matches
            // HARD; an unknown name becomes an IOException and the file is quarantined.
            try { difficulty = CourseDifficulty.valueOf(yaml.getString("metadata.difficulty", "NONE").trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException exception) { throw new IOException("invalid metadata.difficulty", exception); }
        }
        if (version >= 4) {
            try { competition = CompetitionSetting.valueOf(yaml.getString("competition", "INHERIT").trim().toUpperCase(Locale.ROOT)); }
            catch (IllegalArgumentException exception) { throw new IOException("invalid competition setting", exception); }
        }
        // A start value that is present but not a mapping is rejected; an absent start loads as
        // null.
        if (yaml.contains("start") && !yaml.isConfigurationSection("start")) throw new IOException("start must be a mapping");
        CourseStart start = yaml.isConfigurationSection("start") ? readStart(yaml.getConfigurationSection("start")) : null;

        List<CourseRing> rings = new ArrayList<>();
        // One set is shared by rings, boost portals and the finish, so a UUID must be unique
        // across all three kinds of geometry.
        Set<UUID> geometryIds = new HashSet<>();
        for (Map<?, ?> map : strictMapList(yaml, "rings")) {
            CourseRing ring = readRing(map);
            if (!geometryIds.add(ring.id())) throw new IOException("duplicate ring UUID " + ring.id());
            rings.add(ring);
        }

        List<BoostPortal> boosts = new ArrayList<>();
        // Boost portals are read only from v3 on; passing the ring count lets readBoost bound
        // after-ring-index.
        if (version >= 3) for (Map<?, ?> map : strictMapList(yaml, "boost-portals")) {
            BoostPortal boost = readBoost(map, rings.size());
            if (!geometryIds.add(boost.id())) throw new IOException("duplicate boost/ring UUID " + boost.id());
            boosts.add(boost);
        }

        CourseRing finish = null;
        if (yaml.contains("finish") && !yaml.isConfigurationSection("finish")) throw new IOException("finish must be a mapping");
        ConfigurationSection finishSection = yaml.getConfigurationSection("finish");
        if (finishSection != null) {
            finish = readRing(finishSection.getValues(false));
            if (!geometryIds.add(finish.id())) throw new IOException("finish UUID duplicates another geometry UUID");
        }

        List<GuidanceSegment> guidance = new ArrayList<>();
        // Guidance is read for every version; a file without the section loads with an empty list.
        ConfigurationSection segments = yaml.getConfigurationSection("guidance.segments");
        if (segments != null) {
            List<String> keys = new ArrayList<>(segments.getKeys(false));
            // Integer.parseInt throws on a non-numeric key, and that is turned into an
            // IOException.
            try { keys.sort(Comparator.comparingInt(Integer::parseInt)); }
            catch (NumberFormatException exception) { throw new IOException("guidance segment keys must be numeric", exception); }
            for (String segmentKey : keys) {
                ConfigurationSection section = segments.getConfigurationSection(segmentKey);
                // Raised when a segment key holds a scalar or list instead of a mapping.
                if (section == null) throw new IOException("missing guidance segment " + segmentKey);
                List<Vec3d> points = new ArrayList<>();
                for (Map<?, ?> point : strictMapList(section, "points")) points.add(vec(point));
                // terrain-verified and clear default to false when absent, but must be real
                // booleans when present.
                guidance.add(new GuidanceSegment(points, strictBoolean(section, "terrain-verified", false), strictBoolean(section, "clear", false)));
            }
        }

        ElytraCourse course = new ElytraCourse(id, key, name, worldName, worldId, active, createdAt, revision,
                publishedOnce, description, icon, difficulty, permission, competition, start, rings, boosts, finish, guidance);
        return new LoadedCourse(course, version);
    }

    /**
     * Refuses to overwrite another file at the target. The new file is written before the old one
     * is deleted, so a failed write leaves the source untouched.
     */
    private void migrateFile(Path source, Path target, ElytraCourse course) throws IOException {
        if (!source.equals(target) && Files.exists(target)) throw new IOException("course path collision at " + target.getFileName());
        AtomicYaml.save(serialize(course), target);
        // When only the version changed, the file was rewritten in place and there is nothing to
        // delete.
        if (source.equals(target)) return;
        try {
            Files.delete(source);
        } catch (IOException cleanupFailure) {
            // Remove the new copy so the course does not exist under two file names.
            Files.deleteIfExists(target);
            throw new IOException("could not retire legacy course filename " + source.getFileName(), cleanupFailure);
        }
    }

    /**
     * The key alone picks the file name, so two courses with the same key would share one file;
     * loadAll rejects duplicate keys for that reason.
     */
    private Path pathFor(ElytraCourse course) {
        return folder.resolve(course.key() + ".yml");
    }

    /**
     * Errors are logged and not thrown, so loadAll moves on to the next file; a file that could
     * not be moved stays in the courses folder and is tried again on the next load.
     */
    private void quarantine(Path source, String reason) {
        try {
            Files.createDirectories(quarantineFolder);
            Path target = quarantineFolder.resolve(Instant.now().toEpochMilli() + "-" + reason + "-" + source.getFileName());
            // The epoch-millisecond and reason prefix keeps names apart; REPLACE_EXISTING lets a
            // move within the same millisecond overwrite an earlier entry instead of failing.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().warning("Moved unreadable course " + source.getFileName() + " to "
                    + target.getFileName() + ".");
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not quarantine course " + source.getFileName() + ": "
                    + exception.getMessage());
        }
    }

    /**
     * Lower-cases the input, turns each run of other characters into one hyphen and trims hyphens
     * at both ends, e.g. "Sky Run!" becomes "sky-run-" and then "sky-run"; a name with no letters
     * or digits, such as "!!!", gives "course".
     */
    private static String slug(String input) {
        String normalized = input.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return normalized.isBlank() ? "course" : normalized;
    }

    private static String legacyKey(String name, UUID id) {
        String base = slug(name);
        // Cutting at 55 and removing a trailing hyphen left by the cut keeps the result within 64
        // characters, since 55 + 1 + 8 = 64, and it still matches the key pattern.
        return base.substring(0, Math.min(base.length(), 55)).replaceAll("-$", "") + "-" + id.toString().substring(0, 8);
    }

    private static String normalize(String value) {
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /**
     * Writes the start as flat x, y, z, yaw and pitch entries under one path, the layout readStart
     * expects.
     */
    private static void writeStart(YamlConfiguration yaml, String path, CourseStart start) {
        yaml.set(path + ".x", start.position().x());
        yaml.set(path + ".y", start.position().y());
        yaml.set(path + ".z", start.position().z());
        yaml.set(path + ".yaw", start.yaw());
        yaml.set(path + ".pitch", start.pitch());
    }

    /**
     * Every value must be a finite number; yaw and pitch are read as doubles and narrowed to
     * float.
     */
    private static CourseStart readStart(ConfigurationSection section) throws IOException {
        if (section == null) throw new IOException("missing start section");
        return new CourseStart(
                new Vec3d(finite(section.get("x"), "start.x"), finite(section.get("y"), "start.y"), finite(section.get("z"), "start.z")),
                (float) finite(section.get("yaw"), "start.yaw"),
                (float) finite(section.get("pitch"), "start.pitch"));
    }

    /**
     * Rings and boost portals share the plane layout from writePlane, so readRing and readBoost
     * read the same key names.
     */
    private static Map<String, Object> serializeRing(CourseRing ring) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ring.id().toString());
        writePlane(map, ring.center(), ring.normal(), ring.size());
        return map;
    }

    private static Map<String, Object> serializeBoost(BoostPortal portal) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", portal.id().toString());
        writePlane(map, portal.center(), portal.normal(), portal.size());
        map.put("strength", portal.strength());
        map.put("after-ring-index", portal.afterRingIndex());
        return map;
    }

    private static void writePlane(Map<String, Object> map, Vec3d center, Vec3d normal, RingSize size) {
        map.put("x", center.x());
        map.put("y", center.y());
        map.put("z", center.z());
        map.put("normal-x", normal.x());
        map.put("normal-y", normal.y());
        map.put("normal-z", normal.z());
        map.put("size", size.name());
    }

    /**
     * A missing id becomes the string "null", which UUID.fromString rejects; that and an unknown
     * size name surface as IllegalArgumentException and are wrapped in an IOException.
     * IOExceptions from the number checks pass through the catch unchanged.
     */
    private static CourseRing readRing(Map<?, ?> map) throws IOException {
        try {
            UUID id = UUID.fromString(String.valueOf(map.get("id")));
            Vec3d normal = readNormal(map, "ring");
            // Upper-casing lets sizes be stored in any case, while serialize always writes the
            // enum name.
            RingSize size = RingSize.valueOf(String.valueOf(map.get("size")).toUpperCase(Locale.ROOT));
            return new CourseRing(id, vec(map), normal, size);
        } catch (IllegalArgumentException exception) {
            throw new IOException("invalid ring definition: " + exception.getMessage(), exception);
        }
    }

    /**
     * after-ring-index may range from 0 up to and including the ring count, e.g. 0..3 with three
     * rings. The range IOException is not an IllegalArgumentException, so it passes through the
     * catch with its own message.
     */
    private static BoostPortal readBoost(Map<?, ?> map, int ringCount) throws IOException {
        try {
            UUID id = UUID.fromString(String.valueOf(map.get("id")));
            Vec3d normal = readNormal(map, "boost portal");
            RingSize size = RingSize.valueOf(String.valueOf(map.get("size")).toUpperCase(Locale.ROOT));
            double strength = number(map, "strength");
            int after = exactInt(map.get("after-ring-index"), "after-ring-index");
            if (after < 0 || after > ringCount) throw new IOException("boost after-ring-index is outside 0.." + ringCount);
            return new BoostPortal(id, vec(map), normal, size, strength, after);
        } catch (IllegalArgumentException exception) {
            throw new IOException("invalid boost portal definition: " + exception.getMessage(), exception);
        }
    }

    /**
     * A squared length below 1e-9 (length below about 3.2e-5) is treated as zero and rejected
     * before Vec3d.normalize is called on it.
     */
    private static Vec3d readNormal(Map<?, ?> map, String subject) throws IOException {
        Vec3d normal = new Vec3d(number(map, "normal-x"), number(map, "normal-y"), number(map, "normal-z"));
        if (normal.lengthSquared() < 1.0E-9) throw new IOException(subject + " normal vector must not be zero");
        return normal.normalize();
    }

    private static Vec3d vec(Map<?, ?> map) throws IOException {
        return new Vec3d(number(map, "x"), number(map, "y"), number(map, "z"));
    }

    private static double number(Map<?, ?> map, String key) throws IOException {
        return finite(map.get(key), key);
    }

    /**
     * Accepts any Number the YAML parser produced, whether integer or decimal; quoted text such as
     * "1.5" is rejected, as are NaN and infinities.
     */
    static double finite(Object raw, String key) throws IOException {
        if (!(raw instanceof Number number)) throw new IOException(key + " must be a number");
        double value = number.doubleValue();
        if (!Double.isFinite(value)) throw new IOException(key + " must be finite");
        return value;
    }

    /**
     * Rejects values whose double and int forms differ, e.g. 2.5 (int 2) or 5000000000 (int
     * 705032704), so both fractions and out-of-range values fail, while 3.0 passes as 3.
     */
    private static int exactInt(Object raw, String key) throws IOException {
        if (!(raw instanceof Number number)) throw new IOException(key + " must be an integer");
        double decimal = number.doubleValue();
        int value = number.intValue();
        if (!Double.isFinite(decimal) || decimal != value) {
            throw new IOException(key + " must be an integer");
        }
        return value;
    }

    /**
     * Absence gives the fallback, but a present value must be a real Boolean, so the string "true"
     * is rejected.
     */
    private static boolean strictBoolean(ConfigurationSection section, String key, boolean fallback) throws IOException {
        Object raw = section.get(key);
        if (raw == null) return fallback;
        if (!(raw instanceof Boolean value)) throw new IOException(key + " must be true or false");
        return value;
    }

    private static int strictInt(ConfigurationSection section, String key, int fallback) throws IOException {
        Object raw = section.get(key);
        if (raw == null) return fallback;
        return exactInt(raw, key);
    }

    /**
     * Same check as exactInt but at long width: the double and long forms must agree, so
     * fractional values are rejected.
     */
    private static long strictLong(ConfigurationSection section, String key, long fallback) throws IOException {
        Object raw = section.get(key);
        if (raw == null) return fallback;
        if (!(raw instanceof Number number)) throw new IOException(key + " must be an integer");
        double decimal = number.doubleValue();
        long value = number.longValue();
        if (!Double.isFinite(decimal) || decimal != value) throw new IOException(key + " must be an integer");
        return value;
    }

    /**
     * Absence gives an empty list, while a non-list value or any entry that is not a mapping
     * fails, with its index in the message, e.g. "rings[2] must be a mapping".
     */
    private static List<Map<?, ?>> strictMapList(ConfigurationSection section, String key) throws IOException {
        Object raw = section.get(key);
        if (raw == null) return List.of();
        if (!(raw instanceof List<?> list)) throw new IOException(key + " must be a list");
        List<Map<?, ?>> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Object entry = list.get(i);
            if (!(entry instanceof Map<?, ?> map)) throw new IOException(key + "[" + i + "] must be a mapping");
            result.add(map);
        }
        return result;
    }

    /**
     * Treats null and whitespace-only values as missing; the value is returned untrimmed, so
     * callers that need it trimmed do that themselves.
     */
    static String require(String value, String field) throws IOException {
        if (value == null || value.isBlank()) throw new IOException("missing " + field);
        return value;
    }
}
