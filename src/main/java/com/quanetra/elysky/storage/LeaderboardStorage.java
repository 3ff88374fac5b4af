/*
 * Persists one ranked leaderboard per course revision as a YAML list of entries. load validates
 * every field, rejects duplicate players and re-sorts with order(), so callers always get a ranked
 * list. An unreadable file is logged and moved into quarantine/leaderboards. save writes through
 * AtomicYaml in whatever order it is given, and save and the course-level archive and delete calls
 * throw their IOExceptions to the caller.
 */
package com.quanetra.elysky.storage;

import com.quanetra.elysky.model.LeaderboardEntry;
import com.quanetra.elysky.util.AtomicYaml;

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
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stores the ranked board of each course revision in leaderboards/<course>/<revision>.yml.
 */
public final class LeaderboardStorage {
    /**
     * Written as data-version by save and passed to StorageFiles.readVersioned in load.
     */
    private static final int DATA_VERSION = 1;

    private final JavaPlugin plugin;
    private final Path folder;
    private final Path archiveFolder;
    private final Path quarantineFolder;

    /**
     * Creates the leaderboard, archive and quarantine folders up front, so a failure here makes
     * construction throw.
     */
    public LeaderboardStorage(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.folder = plugin.getDataFolder().toPath().resolve("leaderboards");
        this.archiveFolder = plugin.getDataFolder().toPath().resolve("archived-leaderboards");
        this.quarantineFolder = plugin.getDataFolder().toPath().resolve("quarantine").resolve("leaderboards");
        Files.createDirectories(folder);
        Files.createDirectories(archiveFolder);
        Files.createDirectories(quarantineFolder);
    }

    /**
     * The single ranking order: faster first; on equal times the earlier run stays ahead, then
     * the player UUID decides.
     */
    public static Comparator<LeaderboardEntry> order() {
        // Two 41000 ms runs achieved at 100 and 200 rank in that order. Only an equal time and an
        // equal achievedAt fall through to the UUID, so distinct players never compare as equal.
        return Comparator.comparingLong(LeaderboardEntry::bestMillis)
                .thenComparingLong(LeaderboardEntry::achievedAt)
                .thenComparing(LeaderboardEntry::playerId);
    }

    /**
     * Returns the board sorted by order(). An absent file gives an empty list; an unreadable one
     * is quarantined and also gives an empty list.
     */
    public List<LeaderboardEntry> load(UUID courseId, int revision) {
        Path path = pathFor(courseId, revision);
        // A missing file means no runs yet and is not quarantined.
        if (!Files.exists(path)) return List.of();
        try {
            YamlConfiguration yaml = StorageFiles.readVersioned(path, DATA_VERSION);
            Object raw = yaml.get("entries");
            if (!(raw instanceof List<?> list)) throw new IOException("entries must be a list");
            List<LeaderboardEntry> entries = new ArrayList<>(list.size());
            Set<UUID> players = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                String key = "entries[" + i + "]";
                if (!(list.get(i) instanceof Map<?, ?> map)) throw new IOException(key + " must be a mapping");
                UUID playerId;
                try {
                    // String.valueOf turns a missing uuid into the text null, which fails parsing
                    // and is reported as not a UUID.
                    playerId = UUID.fromString(String.valueOf(map.get("uuid")));
                } catch (IllegalArgumentException exception) {
                    throw new IOException(key + ".uuid is not a UUID", exception);
                }
                // A second entry for the same player rejects the whole file instead of picking one
                // of the two.
                if (!players.add(playerId)) throw new IOException("duplicate player " + playerId);
                if (!(map.get("name") instanceof String name) || name.isBlank()) throw new IOException("missing " + key + ".name");
                long best = StorageFiles.exactLong(map.get("best-millis"), key + ".best-millis");
                if (best < 0) throw new IOException(key + ".best-millis must not be negative");
                List<Long> splits = new ArrayList<>();
                Object rawSplits = map.get("splits");
                // splits may be absent, which gives an empty list. When present, every element
                // must be a non-negative whole number.
                if (rawSplits != null) {
                    if (!(rawSplits instanceof List<?> values)) throw new IOException(key + ".splits must be a list");
                    for (Object value : values) {
                        long split = StorageFiles.exactLong(value, key + ".splits");
                        if (split < 0) throw new IOException(key + ".splits must not be negative");
                        splits.add(split);
                    }
                }
                long achievedAt = StorageFiles.exactLong(map.get("achieved-at"), key + ".achieved-at");
                entries.add(new LeaderboardEntry(playerId, name, best, splits, achievedAt));
            }
            // Sorting on load means a hand-edited or unsorted file still comes back ranked.
            entries.sort(order());
            return entries;
        } catch (Exception exception) {
            plugin.getLogger().severe("Skipping Ely-sky leaderboard " + folder.relativize(path) + ": "
                    + exception.getMessage());
            // Any failure discards the whole board. Once the move succeeds, the next load finds no
            // file and returns an empty board.
            quarantine(path, courseId, "load-failed");
            return List.of();
        }
    }

    /** Writes the entries in the given order. */
    public void save(UUID courseId, int revision, List<LeaderboardEntry> entries) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        List<Map<String, Object>> list = new ArrayList<>(entries.size());
        // A LinkedHashMap keeps the keys uuid, name, best-millis, splits and achieved-at in that
        // order in the file.
        for (LeaderboardEntry entry : entries) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uuid", entry.playerId().toString());
            map.put("name", entry.playerName());
            map.put("best-millis", entry.bestMillis());
            // splits is always written, even when empty, though load also accepts it missing.
            map.put("splits", entry.bestSplits());
            map.put("achieved-at", entry.achievedAt());
            list.add(map);
        }
        yaml.set("entries", list);
        // Unlike load, a write failure propagates to the caller.
        AtomicYaml.save(yaml, pathFor(courseId, revision));
    }

    /**
     * Copies the course's boards to archived-leaderboards/<millis>-<course>/. A course without
     * boards archives nothing.
     */
    public void archiveCourse(UUID courseId) throws IOException {
        StorageFiles.archiveTree(folder.resolve(courseId.toString()), archiveFolder);
    }

    /** Deletes the course's leaderboard directory, files before folders. A missing one is left alone. */
    public void deleteCourse(UUID courseId) throws IOException {
        StorageFiles.deleteTree(folder.resolve(courseId.toString()));
    }

    private Path pathFor(UUID courseId, int revision) {
        // Revision 3 resolves to leaderboards/<course>/3.yml. The course folder above it is what
        // archiveCourse and deleteCourse act on.
        return folder.resolve(courseId.toString()).resolve(revision + ".yml");
    }

    /** The course UUID is kept in the quarantine name, because the file itself is named by revision. */
    private void quarantine(Path source, UUID courseId, String reason) {
        try {
            // Recreated in case the folder was removed after construction.
            Files.createDirectories(quarantineFolder);
            Path target = quarantineFolder.resolve(Instant.now().toEpochMilli() + "-" + reason + "-" + courseId
                    + "-" + source.getFileName());
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            plugin.getLogger().warning("Moved unreadable leaderboard " + folder.relativize(source) + " to "
                    + target.getFileName() + ".");
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not quarantine leaderboard " + source.getFileName() + ": "
                    + exception.getMessage());
        }
    }
}
