/*
 * Reads and writes race replays and server-best metadata as YAML files, with one folder per course
 * and revision. Public loads return Optional.empty both when a file is absent and when it cannot
 * be parsed. A file that fails to parse is logged and moved into quarantine/records, so later
 * loads see it as absent. Saves and per-file deletes log their failures and report them as a
 * boolean, while the course-level archive and delete calls throw instead. Every file carries
 * data-version, which is written from DATA_VERSION and checked against it on read.
 */
package com.quanetra.elysky.storage;

import com.quanetra.elysky.model.FlightRecord;
import com.quanetra.elysky.model.FlightSample;
import com.quanetra.elysky.model.ServerRecordMeta;
import com.quanetra.elysky.util.AtomicYaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Replays under records/<course>/<revision>/: personal/<player>.yml, leaderboard/<player>.yml,
 * server.yml and server-meta.yml. Every call reads or writes the files directly.
 */
public final class FlightRecordStorage {
    /**
     * Written as data-version by serialize and saveServer and passed to StorageFiles.readVersioned
     * on every read, so both sides change together.
     */
    private static final int DATA_VERSION = 1;

    private final JavaPlugin plugin;
    private final Path folder;
    private final Path archiveFolder;
    private final Path quarantineFolder;

    /**
     * All three folders are created here, so a data folder that cannot be written makes
     * construction throw instead of failing on the first save.
     */
    public FlightRecordStorage(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.folder = plugin.getDataFolder().toPath().resolve("records");
        this.archiveFolder = plugin.getDataFolder().toPath().resolve("archived-records");
        this.quarantineFolder = plugin.getDataFolder().toPath().resolve("quarantine").resolve("records");
        Files.createDirectories(folder);
        Files.createDirectories(archiveFolder);
        Files.createDirectories(quarantineFolder);
    }

    public Optional<FlightRecord> loadPersonal(UUID courseId, int revision, UUID playerId) {
        return loadReplay(personalPath(courseId, revision, playerId));
    }

    public Optional<FlightRecord> loadLeaderboard(UUID courseId, int revision, UUID playerId) {
        return loadReplay(leaderboardPath(courseId, revision, playerId));
    }

    public Optional<FlightRecord> loadServer(UUID courseId, int revision) {
        return loadReplay(revisionFolder(courseId, revision).resolve("server.yml"));
    }

    public Optional<ServerRecordMeta> loadServerMeta(UUID courseId, int revision) {
        Path path = revisionFolder(courseId, revision).resolve("server-meta.yml");
        if (!Files.exists(path)) return Optional.empty();
        // Any exception while parsing goes to failedLoad, including a malformed owner-uuid
        // rejected by UUID.fromString. failedLoad quarantines only the meta file and leaves
        // server.yml in place.
        try {
            YamlConfiguration yaml = StorageFiles.readVersioned(path, DATA_VERSION);
            long time = strictLong(yaml, "time-millis");
            long achievedAt = strictLong(yaml, "achieved-at");
            if (time < 0) throw new IOException("time-millis must not be negative");
            UUID owner = UUID.fromString(CourseStorage.require(yaml.getString("owner-uuid"), "owner-uuid"));
            return Optional.of(new ServerRecordMeta(time, owner, achievedAt));
        } catch (Exception exception) {
            return failedLoad(path, exception);
        }
    }

    public boolean savePersonal(UUID courseId, int revision, UUID playerId, FlightRecord record) {
        return save(serialize(record), personalPath(courseId, revision, playerId));
    }

    public boolean saveLeaderboard(UUID courseId, int revision, UUID playerId, FlightRecord record) {
        return save(serialize(record), leaderboardPath(courseId, revision, playerId));
    }

    /**
     * The replay and the meta are written independently, so the meta still keeps the server best
     * when the replay could not be written. True only when both were written.
     */
    public boolean saveServer(UUID courseId, int revision, FlightRecord record, UUID ownerId) {
        Path revisionFolder = revisionFolder(courseId, revision);
        // The replay result is held instead of returned early, so the meta below is still written
        // when the replay fails.
        boolean replaySaved = save(serialize(record), revisionFolder.resolve("server.yml"));
        YamlConfiguration meta = new YamlConfiguration();
        meta.set("data-version", DATA_VERSION);
        meta.set("time-millis", record.totalMillis());
        meta.set("owner-uuid", ownerId.toString());
        // achieved-at is the wall-clock time of this save, not a time taken from the record.
        meta.set("achieved-at", System.currentTimeMillis());
        return save(meta, revisionFolder.resolve("server-meta.yml")) && replaySaved;
    }

    /** Deletes the revision's leaderboard replays whose player is not in keep. Failures are logged. */
    public void pruneLeaderboard(UUID courseId, int revision, Set<UUID> keep) {
        Path leaderboardFolder = revisionFolder(courseId, revision).resolve("leaderboard");
        if (!Files.isDirectory(leaderboardFolder)) return;
        try (Stream<Path> stream = Files.list(leaderboardFolder)) {
            // Only .yml files are considered, and they are sorted by path so deletions happen in a
            // stable sequence.
            for (Path path : stream.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted().toList()) {
                String name = path.getFileName().toString();
                UUID playerId;
                try {
                    // Dropping the four characters of .yml leaves the player id. A file whose name
                    // is not a UUID is skipped and never deleted, whatever keep holds.
                    playerId = UUID.fromString(name.substring(0, name.length() - 4));
                } catch (IllegalArgumentException exception) {
                    continue;
                }
                // A failed delete is logged inside delete and the loop moves on to the next file.
                if (!keep.contains(playerId)) delete(path);
            }
        } catch (IOException exception) {
            // Errors from listing the folder are logged here instead of thrown.
            plugin.getLogger().warning("Could not prune Ely-sky leaderboard replays in " + leaderboardFolder
                    + ": " + exception.getMessage());
        }
    }

    public boolean deletePersonal(UUID courseId, int revision, UUID playerId) {
        return delete(personalPath(courseId, revision, playerId));
    }

    public boolean deleteLeaderboard(UUID courseId, int revision, UUID playerId) {
        return delete(leaderboardPath(courseId, revision, playerId));
    }

    /** Removes every replay of the revision, including the server replay and its meta. */
    public boolean clearRevision(UUID courseId, int revision) {
        try {
            // Deleting the whole revision folder removes personal, leaderboard and server files
            // together. A failure is logged and returned as false, while deleteCourse throws
            // instead.
            StorageFiles.deleteTree(revisionFolder(courseId, revision));
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not clear Ely-sky replays of course " + courseId + " revision "
                    + revision + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Copies every replay file of the course to archived-records/<millis>-<course>/. A course
     * without replay files archives nothing.
     */
    public void archiveCourse(UUID courseId) throws IOException {
        StorageFiles.archiveTree(folder.resolve(courseId.toString()), archiveFolder);
    }

    public void deleteCourse(UUID courseId) throws IOException {
        // Removes records/<course> with every revision below it; errors propagate to the caller.
        StorageFiles.deleteTree(folder.resolve(courseId.toString()));
    }

    private Optional<FlightRecord> loadReplay(Path path) {
        // An absent file is the normal no-record case, so it is neither logged nor quarantined.
        if (!Files.exists(path)) return Optional.empty();
        try {
            YamlConfiguration yaml = StorageFiles.readVersioned(path, DATA_VERSION);
            long total = strictLong(yaml, "total-millis");
            if (total < 0) throw new IOException("total-millis must not be negative");
            Object raw = yaml.get("samples");
            if (!(raw instanceof List<?> list)) throw new IOException("samples must be a list");
            List<FlightSample> samples = new ArrayList<>(list.size());
            // Starting at Long.MIN_VALUE lets the first sample have any time. After that, times 0,
            // 50, 50 pass, while 0, 50, 40 fail at samples[2].
            long previous = Long.MIN_VALUE;
            for (int i = 0; i < list.size(); i++) {
                String key = "samples[" + i + "]";
                // Each sample is a positional list of millis, x, y, z, yaw and pitch, the same
                // layout serialize writes.
                if (!(list.get(i) instanceof List<?> values) || values.size() != 6) {
                    throw new IOException(key + " must be a list of 6 numbers");
                }
                long millis = StorageFiles.exactLong(values.get(0), key + ".millis");
                // Equal times are allowed: the finish sample may repeat the last millisecond.
                if (millis < previous) throw new IOException(key + ".millis goes backwards");
                previous = millis;
                // yaw and pitch are read as doubles and narrowed to float for FlightSample.
                samples.add(new FlightSample(millis, CourseStorage.finite(values.get(1), key + ".x"),
                        CourseStorage.finite(values.get(2), key + ".y"), CourseStorage.finite(values.get(3), key + ".z"),
                        (float) CourseStorage.finite(values.get(4), key + ".yaw"),
                        (float) CourseStorage.finite(values.get(5), key + ".pitch")));
            }
            return Optional.of(new FlightRecord(total, samples));
        } catch (Exception exception) {
            return failedLoad(path, exception);
        }
    }

    private static YamlConfiguration serialize(FlightRecord record) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        yaml.set("total-millis", record.totalMillis());
        List<List<Object>> samples = new ArrayList<>(record.samples().size());
        for (FlightSample sample : record.samples()) {
            // The element order must match the indices loadReplay reads, from 0 for millis through
            // 5 for pitch.
            samples.add(List.of(sample.millis(), sample.x(), sample.y(), sample.z(), sample.yaw(), sample.pitch()));
        }
        yaml.set("samples", samples);
        return yaml;
    }

    /**
     * RuntimeException is caught as well, so a failed write never escapes a save call and always
     * reports false.
     */
    private boolean save(YamlConfiguration yaml, Path path) {
        try {
            AtomicYaml.save(yaml, path);
            return true;
        } catch (IOException | RuntimeException exception) {
            // Paths are logged relative to records, for example <course>/3/server.yml.
            plugin.getLogger().severe("Could not save Ely-sky replay " + folder.relativize(path) + ": "
                    + exception.getMessage());
            return false;
        }
    }

    /** An absent file counts as deleted. */
    private boolean delete(Path path) {
        try {
            // Returns false only when deletion throws.
            Files.deleteIfExists(path);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not delete Ely-sky replay " + folder.relativize(path) + ": "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Generic so that both replay loads and meta loads can return it. Moving the file aside keeps
     * it from failing again on every later load.
     */
    private <T> Optional<T> failedLoad(Path path, Exception exception) {
        plugin.getLogger().severe("Skipping Ely-sky replay " + folder.relativize(path) + ": " + exception.getMessage());
        quarantine(path, "load-failed");
        return Optional.empty();
    }

    private void quarantine(Path source, String reason) {
        try {
            // Recreated in case the folder was removed after construction.
            Files.createDirectories(quarantineFolder);
            // The name joins the current epoch millis, the reason and the file name, as in
            // <millis>-load-failed-<player>.yml.
            Path target = quarantineFolder.resolve(Instant.now().toEpochMilli() + "-" + reason + "-" + source.getFileName());
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().warning("Moved unreadable replay " + folder.relativize(source) + " to "
                    + target.getFileName() + ".");
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not quarantine replay " + source.getFileName() + ": "
                    + exception.getMessage());
        }
    }

    private Path revisionFolder(UUID courseId, int revision) {
        // Revision 3 of a course resolves to records/<course>/3.
        return folder.resolve(courseId.toString()).resolve(Integer.toString(revision));
    }

    private Path personalPath(UUID courseId, int revision, UUID playerId) {
        // Resolves to records/<course>/<revision>/personal/<player>.yml; leaderboardPath differs
        // only in the leaderboard folder.
        return revisionFolder(courseId, revision).resolve("personal").resolve(playerId + ".yml");
    }

    private Path leaderboardPath(UUID courseId, int revision, UUID playerId) {
        return revisionFolder(courseId, revision).resolve("leaderboard").resolve(playerId + ".yml");
    }

    private static long strictLong(ConfigurationSection section, String key) throws IOException {
        // Absent keys are rejected here before exactLong sees them, so a missing field reports
        // missing <key>.
        Object raw = section.get(key);
        if (raw == null) throw new IOException("missing " + key);
        return StorageFiles.exactLong(raw, key);
    }
}
