/*
 * Persists each player's Ely-sky data as one YAML file in the plugin's players folder and keeps
 * loaded records in an in-memory cache keyed by UUID. A separate index file maps UUIDs to
 * filenames and normalized names to UUIDs, so offline lookup, inspection and removal can find a
 * file without scanning the folder; the index is rebuilt from the player files whenever it is
 * missing or unreadable. Loading validates fields strictly; on failure the file is copied to
 * quarantine and the UUID is marked unavailable, which blocks later saves for that UUID. Edits are
 * made on detached copies that replace the cached object only after a successful save. A file at a
 * save target that holds another UUID is moved to an archive folder before the write.
 */
package com.quanetra.elysky.storage;

import com.quanetra.elysky.model.CourseGhostSettings;
import com.quanetra.elysky.model.GhostSelection;
import com.quanetra.elysky.model.GhostSelectionType;
import com.quanetra.elysky.model.LeaderboardEntry;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.model.PlayerElytraData;
import com.quanetra.elysky.model.PlayerSkin;
import com.quanetra.elysky.util.AtomicYaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerTextures;

/**
 * All state lives in unsynchronized HashMaps, and every file read and write runs on the calling
 * thread.
 */
public final class PlayerStorage {

    /**
     * Version written by serialize; loading accepts 1 up to this value. Version 1 keeps stats
     * directly under courses.<id>, version 2 and later nest them under revisions, version 3 and
     * later carry ranked keys that scanLeaderboard reads, and version 5 switches the default ghost
     * keys from "shadow" to "ghost".
     */
    private static final int DATA_VERSION = 5;
    /**
     * Must match the index file exactly; any other value makes loadIndex rebuild the index.
     */
    private static final int INDEX_VERSION = 1;

    private final JavaPlugin plugin;
    private final Path playersFolder;
    private final Path archiveFolder;
    private final Path quarantineFolder;
    private final Path indexPath;
    /**
     * Live records returned by get; unload removes a player's entry.
     */
    private final Map<UUID, PlayerElytraData> cache = new HashMap<>();
    /**
     * UUID to bare filename inside playersFolder. load also fills this for a player who has no
     * file yet, before anything is written.
     */
    private final Map<UUID, String> filenames = new HashMap<>();
    /**
     * Keys are normalized names (trimmed, lowercased), so lookups through resolvePlayer ignore
     * case.
     */
    private final Map<String, UUID> names = new HashMap<>();
    /**
     * UUIDs whose file failed to load. get throws for them and save refuses them. Nothing in this
     * class ever removes an entry, so the block lasts as long as this instance.
     */
    private final Set<UUID> unavailable = new HashSet<>();
    /**
     * Optional.empty() records a known absence of a skin, so the file is not read again; a missing
     * map entry means the skin has not been resolved yet.
     */
    private final Map<UUID, Optional<PlayerSkin>> skinCache = new HashMap<>();

    /**
     * An IOException from creating the folders or from rebuilding the index propagates out of the
     * constructor.
     */
    public PlayerStorage(final JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.playersFolder = plugin.getDataFolder().toPath().resolve("players");
        this.archiveFolder = plugin.getDataFolder().toPath().resolve("archived-players");
        this.quarantineFolder = plugin.getDataFolder().toPath().resolve("quarantine").resolve("players");
        this.indexPath = plugin.getDataFolder().toPath().resolve("player-index.yml");
        Files.createDirectories(playersFolder);
        Files.createDirectories(archiveFolder);
        Files.createDirectories(quarantineFolder);
        loadIndex();
    }

    /** Primes one joining player without allowing an invalid file to become writable. */
    public boolean ensureLoaded(final Player player) {
        if (unavailable.contains(player.getUniqueId())) return false;
        try {
            final PlayerElytraData data = get(player);
            // refreshOnlineIdentity has already updated the cached object in place. When it
            // reports no change in name or skin, nothing needs writing and the file is left
            // untouched.
            if (!refreshOnlineIdentity(data, player)) return true;
            return save(data);
        } catch (PlayerDataUnavailableException exception) {
            return false;
        }
    }

    /**
     * Returns the cached object itself rather than a copy, so a caller that mutates it changes
     * live state without saving. The file is loaded on the first call only.
     */
    public PlayerElytraData get(final Player player) {
        final UUID uuid = player.getUniqueId();
        if (unavailable.contains(uuid)) throw new PlayerDataUnavailableException(uuid);
        final PlayerElytraData cached = cache.get(uuid);
        if (cached != null) return cached;
        try {
            final PlayerElytraData loaded = load(player);
            cache.put(uuid, loaded);
            return loaded;
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            unavailable.add(uuid);
            plugin.getLogger().severe("Ely-sky player data for " + player.getName()
                    + " is unavailable and will not be overwritten: " + exception.getMessage());
            throw new PlayerDataUnavailableException(uuid, exception);
        }
    }

    /**
     * The target filename comes from the current name and the UUID, for example
     * "Steve_<uuid>.yml". A rename therefore produces a new target, and the old file is removed
     * only after the new one is written. The method returns false on every failure instead of
     * throwing.
     */
    public boolean save(final PlayerElytraData data) {
        if (data == null || unavailable.contains(data.uuid())) return false;
        try {
            final String filename = safeFilename(data.lastKnownName()) + "_" + data.uuid() + ".yml";
            final String old = filenames.get(data.uuid());
            final Path target = playersFolder.resolve(filename);

            // The conflict check runs only when the target exists and is not the file already
            // indexed for this UUID. The player's own indexed file is overwritten directly.
            if (Files.exists(target) && (old == null || !target.getFileName().toString().equals(old))) {
                final UUID existingUuid = readUuid(target);
                if (existingUuid == null) {
                    plugin.getLogger().severe("Refusing to overwrite unreadable Ely-sky player file " + target
                            + ". Repair or archive it explicitly first.");
                    return false;
                }
                // A file at the target that already holds this UUID is simply overwritten. A file
                // holding another UUID must be archived first, or the save is abandoned.
                if (!existingUuid.equals(data.uuid()) && !archive(target, "name-conflict")) return false;
            }

            AtomicYaml.save(serialize(data), target);
            // Deleting only after the write means that at worst two files share one UUID for a
            // moment. rebuildIndex resolves that case by keeping the newer file.
            if (old != null && !old.equals(filename)) {
                final Path previous = playersFolder.resolve(old);
                if (Files.exists(previous) && !previous.equals(target)) {
                    final UUID previousUuid = readUuid(previous);
                    // The superseded file is deleted only if it still names this UUID. If readUuid
                    // fails it returns null, so the file stays and a quarantine copy is made.
                    if (data.uuid().equals(previousUuid)) {
                        try {
                            Files.deleteIfExists(previous);
                        } catch (IOException exception) {
                            plugin.getLogger().warning("Ely-sky player data was saved to "
                                    + target.getFileName() + ", but the superseded filename could not be "
                                    + "removed: " + exception.getMessage());
                        }
                    }
                }
            }
            // The index is updated only after the player file is written. A failure to write the
            // index does not fail the save, because loadIndex can rebuild it.
            updateIndexEntry(data, filename);
            try {
                saveIndex();
            } catch (IOException exception) {
                plugin.getLogger().warning("Ely-sky player data was saved, but player-index.yml could not "
                        + "be updated; the index is rebuildable: " + exception.getMessage());
            }
            // Keeps the skin cache in step with what was just persisted.
            skinCache.put(data.uuid(), optionalSkin(data.skin()));
            return true;
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().severe("Could not save Ely-sky data for " + data.lastKnownName()
                    + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Persists a detached candidate before it replaces the cached object. If the save fails,
     * the previous cached object remains live.
     */
    public boolean commitCandidate(final Player player, final PlayerElytraData candidate) {
        // The candidate must belong to the same player. Its name and skin are refreshed from the
        // live player, so the saved identity matches the current profile.
        if (candidate == null || !candidate.uuid().equals(player.getUniqueId())) return false;
        candidate.lastKnownName(player.getName());
        refreshOnlineIdentity(candidate, player);
        if (!save(candidate)) return false;
        // The cached object is swapped only after the save succeeds. On failure callers still see
        // the previous object.
        cache.put(player.getUniqueId(), candidate);
        return true;
    }

    public boolean update(final Player player, final Consumer<PlayerElytraData> mutation) {
        // get may throw PlayerDataUnavailableException. It is not caught here, so it reaches the
        // caller before the mutation runs.
        final PlayerElytraData current = get(player);
        final PlayerElytraData candidate = current.copy();
        candidate.lastKnownName(player.getName());
        // The mutation runs on a copy. If it throws, the cache and the file stay as they were.
        mutation.accept(candidate);
        return commitCandidate(player, candidate);
    }

    /** Returns the cached skin, or reads it from the player's indexed file. */
    public Optional<PlayerSkin> skin(final UUID playerId) {
        // Lookup order is skinCache, then the online cache, then the indexed file. Every outcome
        // is cached, including a read failure, so a bad file is not retried until save, load, a
        // refresh or rebuildIndex replaces the entry.
        final Optional<PlayerSkin> cached = skinCache.get(playerId);
        if (cached != null) return cached;

        final PlayerElytraData onlineData = cache.get(playerId);
        if (onlineData != null) {
            final Optional<PlayerSkin> resolved = optionalSkin(onlineData.skin());
            skinCache.put(playerId, resolved);
            return resolved;
        }

        final Path path = indexedPath(playerId);
        if (path == null || !Files.exists(path)) {
            skinCache.put(playerId, Optional.empty());
            return Optional.empty();
        }
        try {
            // Only the profile keys are used here. data-version and uuid are not checked on this
            // path.
            final YamlConfiguration yaml = strictLoad(path);
            final Optional<PlayerSkin> resolved = optionalSkin(readSkin(yaml));
            skinCache.put(playerId, resolved);
            return resolved;
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().warning("Could not read cached skin for " + playerId + ": "
                    + exception.getMessage());
            skinCache.put(playerId, Optional.empty());
            return Optional.empty();
        }
    }

    public void unload(final Player player) {
        // The record leaves the cache whether or not the save succeeds. For an unavailable player
        // there is no cached entry, so nothing is written.
        final PlayerElytraData data = cache.remove(player.getUniqueId());
        if (data != null) {
            refreshOnlineIdentity(data, player);
            save(data);
        }
    }

    /**
     * Saves each cached record from a snapshot of the values. Failures are logged inside save, and
     * their results are ignored here.
     */
    public void flushAll() { for (final PlayerElytraData data : new ArrayList<>(cache.values())) save(data); }

    /** Repair scan of all stored player files for one course revision. */
    public List<LeaderboardEntry> scanLeaderboard(final UUID courseId, final int revision) {
        final List<LeaderboardEntry> result = new ArrayList<>();
        // Reads every .yml file in the folder directly rather than through the index, so unindexed
        // files are included. An error in one file skips only that file.
        try (Stream<Path> stream = Files.list(playersFolder)) {
            for (Path path : stream.filter(p -> p.getFileName().toString().endsWith(".yml")).toList()) {
                try {
                    final YamlConfiguration yaml = strictLoad(path);
                    final int version = strictInt(yaml, "data-version", 0);
                    // Files with an unsupported version are skipped without a log entry.
                    if (version < 1 || version > DATA_VERSION) continue;
                    final UUID playerId = UUID.fromString(
                            require(yaml.getString("uuid"), "uuid"));
                    final String name = yaml.getString("last-known-name", playerId.toString());
                    final ConfigurationSection section;
                    // Version 1 files hold only revision 1, at the course's root section.
                    if (version == 1) {
                        if (revision != 1) continue;
                        section = yaml.getConfigurationSection("courses." + courseId);
                    } else {
                        section = yaml.getConfigurationSection("courses." + courseId + ".revisions."
                                + revision);
                    }
                    if (section == null) continue;
                    // Version 2 files have no ranked keys, so their plain personal best is used.
                    final String bestKey = version >= 3 ? "ranked-best-millis" : "best-millis";
                    final String splitsKey = version >= 3 ? "ranked-best-splits" : "best-splits";
                    final long best = timeValue(strictLong(section, bestKey, -1L), bestKey);
                    // A best time of -1 means the player has no time for this revision.
                    if (best < 0) continue;
                    final List<Long> splits = new ArrayList<>();
                    final Object rawSplits = section.get(splitsKey);
                    // This scan drops non-numeric and negative splits, whereas loadStats rejects
                    // non-numeric splits and negative plain best splits outright.
                    if (rawSplits instanceof List<?> list) for (Object value : list) {
                        if (value instanceof Number number) {
                            final long split = exactLong(number, "best-splits");
                            if (split >= 0) splits.add(split);
                        }
                    }
                    // The timestamp is the file's last write time, which is not necessarily when
                    // the best time was set.
                    final long achievedAt = Files.getLastModifiedTime(path).toMillis();
                    result.add(new LeaderboardEntry(playerId, name, best, splits, achievedAt));
                } catch (Exception exception) {
                    plugin.getLogger().warning("Skipping unreadable player file during Ely-sky leaderboard "
                            + "repair " + path.getFileName() + ": " + exception.getMessage());
                }
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not scan Ely-sky player files for leaderboard repair: "
                    + exception.getMessage());
        }
        result.sort(LeaderboardStorage.order());
        return result;
    }

    /** Resolves offline names through the derived index, or a UUID string, without fabricating a record. */
    public Optional<UUID> resolvePlayer(final String nameOrUuid) {
        // A UUID string is accepted only if it is indexed. Any other input falls through to a
        // case-insensitive name lookup, so "  Steve " matches the key "steve".
        if (nameOrUuid == null || nameOrUuid.isBlank()) return Optional.empty();
        try {
            final UUID uuid = UUID.fromString(nameOrUuid.trim());
            if (filenames.containsKey(uuid)) return Optional.of(uuid);
        } catch (IllegalArgumentException ignored) {
        }
        return Optional.ofNullable(names.get(normalize(nameOrUuid)));
    }

    /** Copy of one player/course/revision record. */
    public record PlayerRecordView(UUID playerId, String playerName, PlayerCourseStats stats) {}

    /** Reads the exact canonical revision record, with the cached object winning for online players. */
    public Optional<PlayerRecordView> inspect(final UUID playerId, final UUID courseId, final int revision) {
        // Online players are served from the cache, which may be newer than the file. Stats are
        // copied so the caller cannot change live state.
        final PlayerElytraData cached = cache.get(playerId);
        if (cached != null) {
            final PlayerCourseStats stats = cached.existingStats(courseId, revision);
            return stats == null ? Optional.empty()
                    : Optional.of(new PlayerRecordView(playerId, cached.lastKnownName(), stats.copy()));
        }
        final Path path = indexedPath(playerId);
        if (path == null || !Files.exists(path)) return Optional.empty();
        try {
            final YamlConfiguration yaml = strictLoad(path);
            final int version = strictInt(yaml, "data-version", 0);
            final ConfigurationSection section;
            // A version 1 file is read at the course root only for revision 1. Other revisions
            // look under a revisions path that version 1 files do not have, so they come back
            // empty.
            if (version == 1 && revision == 1) {
                section = yaml.getConfigurationSection("courses." + courseId);
            } else {
                section = yaml.getConfigurationSection("courses." + courseId + ".revisions."
                        + Math.max(1, revision));
            }
            if (section == null) return Optional.empty();
            final PlayerCourseStats stats = new PlayerCourseStats();
            // Uses the same strict validation as load. Any error is caught below, logged, and
            // reported as an empty result.
            loadStats(stats, section, courseId + "/" + revision);
            return Optional.of(new PlayerRecordView(playerId,
                    yaml.getString("last-known-name", playerId.toString()), stats));
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not inspect Ely-sky player record " + playerId + ": "
                    + exception.getMessage());
            return Optional.empty();
        }
    }

    /** Removes one exact player record. Online records are mutated through a candidate and saved first. */
    public boolean removeRevision(final UUID playerId, final UUID courseId, final int revision) {
        // Returns true when there is nothing to remove: no record, no file, or a version 1 file
        // asked for a revision other than 1. It returns false only when a save or write fails.
        final PlayerElytraData cached = cache.get(playerId);
        if (cached != null) {
            final PlayerElytraData candidate = cached.copy();
            // removeStats reporting false means the record does not exist, which counts as already
            // removed.
            if (!candidate.removeStats(courseId, revision)) return true;
            if (!save(candidate)) return false;
            cache.put(playerId, candidate);
            return true;
        }
        final Path path = indexedPath(playerId);
        if (path == null || !Files.exists(path)) return true;
        try {
            // Offline files are edited in place. Other keys, including the stored data-version,
            // are kept as they are.
            final YamlConfiguration yaml = strictLoad(path);
            final int version = strictInt(yaml, "data-version", 0);
            if (version == 1) {
                if (revision != 1) return true;
                yaml.set("courses." + courseId, null);
            } else {
                final String base = "courses." + courseId + ".revisions." + Math.max(1, revision);
                yaml.set(base, null);
                final ConfigurationSection revisions = yaml.getConfigurationSection(
                        "courses." + courseId + ".revisions");
                // The course node is dropped once its last revision is gone, so no empty course
                // entry remains.
                if (revisions == null || revisions.getKeys(false).isEmpty()) {
                    yaml.set("courses." + courseId, null);
                }
            }
            AtomicYaml.save(yaml, path);
            return true;
        } catch (Exception exception) {
            plugin.getLogger().severe("Could not remove Ely-sky player record " + playerId + ": "
                    + exception.getMessage());
            return false;
        }
    }

    /** Deletes one revision from every stored player without mutating other courses or revisions. */
    public int resetRevision(final UUID courseId, final int revision) {
        // Iterates a snapshot of the indexed UUIDs, so files missing from the index are not
        // visited. inspect runs first so players without the record are neither rewritten nor
        // counted. The return value counts successful removals, and failures are skipped without
        // stopping the loop.
        int removed = 0;
        for (UUID playerId : new ArrayList<>(filenames.keySet())) {
            if (inspect(playerId, courseId, revision).isEmpty()) continue;
            if (!removeRevision(playerId, courseId, revision)) continue;
            removed++;
        }
        return removed;
    }

    public void rebuildIndex() throws IOException {
        final Map<UUID, Path> chosenFiles = new HashMap<>();
        final Map<UUID, String> chosenNames = new HashMap<>();
        try (Stream<Path> stream = Files.list(playersFolder)) {
            // Sorting gives a fixed processing order. When two duplicates have equal modification
            // times, the file that sorts first is kept.
            for (Path path : stream.filter(p -> p.getFileName().toString().endsWith(".yml")).sorted()
                    .toList()) {
                try {
                    final YamlConfiguration yaml = strictLoad(path);
                    final int version = strictInt(yaml, "data-version", 0);
                    if (version < 1 || version > DATA_VERSION) {
                        throw new IOException("unsupported data-version " + version);
                    }
                    final UUID uuid = UUID.fromString(require(yaml.getString("uuid"), "uuid"));
                    final String name = yaml.getString("last-known-name", uuid.toString());
                    final Path existing = chosenFiles.get(uuid);
                    if (existing == null) {
                        chosenFiles.put(uuid, path);
                        chosenNames.put(uuid, name);
                        continue;
                    }
                    // Several valid files may share one UUID: keep the most recently modified one
                    // and archive every stale copy.
                    final long existingModified = Files.getLastModifiedTime(existing).toMillis();
                    final long incomingModified = Files.getLastModifiedTime(path).toMillis();
                    // The comparison is strict, so equal times keep the file already chosen and
                    // archive the incoming one.
                    if (incomingModified > existingModified) {
                        if (!archive(existing, "duplicate-uuid-stale")) {
                            throw new IOException("could not archive stale duplicate UUID file");
                        }
                        chosenFiles.put(uuid, path);
                        chosenNames.put(uuid, name);
                    } else if (!archive(path, "duplicate-uuid-stale")) {
                        throw new IOException("could not archive stale duplicate UUID file");
                    }
                } catch (Exception exception) {
                    // Unreadable files stay in place and are left out of the index; a diagnostic copy
                    // goes to quarantine.
                    plugin.getLogger().severe("Unreadable Ely-sky player file during index repair: "
                            + path.getFileName() + " — " + exception.getMessage());
                    // The file is still left out of chosenFiles, so it gets no index entry.
                    quarantineCopy(path, "index-rebuild-failed");
                }
            }
        }
        final Map<UUID, String> rebuiltFiles = new HashMap<>();
        final Map<String, UUID> rebuiltNames = new HashMap<>();
        for (Map.Entry<UUID, Path> entry : chosenFiles.entrySet()) {
            final UUID uuid = entry.getKey();
            rebuiltFiles.put(uuid, entry.getValue().getFileName().toString());
            // If two UUIDs share a normalized name, the one iterated last takes the name; HashMap
            // iteration order is not defined.
            rebuiltNames.put(normalize(chosenNames.getOrDefault(uuid, uuid.toString())), uuid);
        }
        // The fields are replaced only after the whole scan. An IOException from listing the
        // folder leaves the previous index in memory. The player cache and the unavailable set are
        // not touched.
        filenames.clear();
        filenames.putAll(rebuiltFiles);
        names.clear();
        names.putAll(rebuiltNames);
        skinCache.clear();
        saveIndex();
    }

    private PlayerElytraData load(final Player player) throws IOException, InvalidConfigurationException {
        final UUID uuid = player.getUniqueId();
        // Lookup order is the indexed filename, then the modern and legacy names built from the
        // current player name, and finally a fresh record.
        Path path = indexedPath(uuid);
        if (path == null || !Files.exists(path)) path = directCompatibilityPath(player);
        if (path == null || !Files.exists(path)) {
            final PlayerElytraData fresh = new PlayerElytraData(uuid, player.getName());
            // The fresh record is not written here. Reserving the same filename that save computes
            // lets the first save write straight to it without taking the rename path. The new
            // entries reach the index file on the next save.
            filenames.put(uuid, safeFilename(player.getName()) + "_" + uuid + ".yml");
            names.put(normalize(player.getName()), uuid);
            return fresh;
        }

        try {
            final YamlConfiguration yaml = strictLoad(path);
            final int version = strictInt(yaml, "data-version", 0);
            // A missing data-version reads as 0 and is rejected, as is any version newer than
            // DATA_VERSION.
            if (version < 1 || version > DATA_VERSION) {
                throw new IOException("unsupported data-version " + version);
            }
            final UUID storedUuid = UUID.fromString(require(yaml.getString("uuid"), "uuid"));
            // Guards against an index entry or a legacy filename that points at another player's
            // file.
            if (!storedUuid.equals(uuid)) {
                throw new IOException("UUID mismatch; expected " + uuid + " but found " + storedUuid);
            }

            // The name comes from the online player, not the file, so a renamed player's next save
            // moves the file.
            final PlayerElytraData data = new PlayerElytraData(uuid, player.getName());
            data.guidanceTrail(optionalBoolean(yaml, "settings.guidance-trail", true));
            if (version == 1) {
                // Map the v1 shadow toggles onto the default ghost selections.
                final boolean personal = optionalBoolean(yaml, "settings.personal-best-shadow", true);
                final boolean server = optionalBoolean(yaml, "settings.server-record-shadow", true);
                data.defaultPrimaryGhost(personal ? GhostSelectionType.PERSONAL_BEST : GhostSelectionType.OFF);
                data.defaultSecondaryGhost(server ? GhostSelectionType.SERVER_RECORD : GhostSelectionType.OFF);
            } else {
                // Versions 2 to 4 store the defaults under "shadow" keys, and version 5 under
                // "ghost" keys. When a key is absent the defaults are PERSONAL_BEST and
                // SERVER_RECORD.
                final String primaryPath = version >= 5 ? "settings.default-primary-ghost"
                        : "settings.default-primary-shadow";
                final String secondaryPath = version >= 5 ? "settings.default-secondary-ghost"
                        : "settings.default-secondary-shadow";
                data.defaultPrimaryGhost(ghostType(
                        yaml.getString(primaryPath, "PERSONAL_BEST"), primaryPath));
                data.defaultSecondaryGhost(ghostType(
                        yaml.getString(secondaryPath, "SERVER_RECORD"), secondaryPath));
            }
            data.skin(readSkin(yaml));
            skinCache.put(uuid, optionalSkin(data.skin()));

            final ConfigurationSection courseSection = yaml.getConfigurationSection("courses");
            if (courseSection != null) for (String key : courseSection.getKeys(false)) {
                // A course key that is not a UUID throws IllegalArgumentException, which the catch
                // below wraps, so the whole file becomes unavailable.
                final UUID courseId = UUID.fromString(key);
                final ConfigurationSection courseStats = courseSection.getConfigurationSection(key);
                if (courseStats == null) {
                    throw new IOException("missing course stats section for " + key);
                }
                // Version 1 stats are mapped onto revision 1.
                if (version == 1) {
                    loadStats(data.stats(courseId, 1), courseStats, key);
                    continue;
                }
                final ConfigurationSection revisions = courseStats.getConfigurationSection("revisions");
                // A course without a revisions section is skipped rather than treated as an error.
                if (revisions == null) continue;
                for (String revisionKey : revisions.getKeys(false)) {
                    final int revision;
                    try {
                        revision = Integer.parseInt(revisionKey);
                    } catch (NumberFormatException exception) {
                        throw new IOException("invalid course revision " + revisionKey
                                + " for " + key, exception);
                    }
                    if (revision < 1) {
                        throw new IOException("course revision must be positive for " + key);
                    }
                    final ConfigurationSection section = revisions.getConfigurationSection(revisionKey);
                    if (section == null) {
                        throw new IOException("missing revision stats section for " + key + "/" + revisionKey);
                    }
                    loadStats(data.stats(courseId, revision), section, key + ".revisions." + revisionKey);
                }
            }
            if (version >= 2) {
                final ConfigurationSection ghosts = yaml.getConfigurationSection("course-ghosts");
                if (ghosts != null) for (String key : ghosts.getKeys(false)) {
                    final UUID courseId = UUID.fromString(key);
                    final ConfigurationSection section = ghosts.getConfigurationSection(key);
                    // An entry that is not a section is skipped here, unlike course entries, which
                    // fail the load.
                    if (section == null) continue;
                    final GhostSelection primary = readGhostSelection(section, "primary");
                    final GhostSelection secondary = readGhostSelection(section, "secondary");
                    final CourseGhostSettings settings = data.ghostSettings(courseId);
                    settings.primary(primary);
                    settings.secondary(secondary);
                }
            }
            // Index entries are recorded only after the whole file has parsed.
            filenames.put(uuid, path.getFileName().toString());
            names.put(normalize(player.getName()), uuid);
            return data;
        } catch (IOException | InvalidConfigurationException | RuntimeException exception) {
            // The original file stays in place and a copy goes to quarantine. Runtime errors are
            // wrapped in IOException so get marks the UUID unavailable.
            quarantineCopy(path, "load-failed");
            if (exception instanceof IOException io) throw io;
            if (exception instanceof InvalidConfigurationException invalid) throw invalid;
            throw new IOException("could not parse " + path.getFileName() + ": "
                    + exception.getMessage(), exception);
        }
    }

    /**
     * Always writes the current version in the revision layout, so an older file is upgraded on
     * its first save; the version 1 shadow toggles are not written. The profile keys are written
     * only when a skin is present, and readSkin otherwise falls back to its defaults.
     */
    private YamlConfiguration serialize(final PlayerElytraData data) {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        yaml.set("uuid", data.uuid().toString());
        yaml.set("last-known-name", data.lastKnownName());
        if (data.skin().present()) {
            yaml.set("profile.skin-url", data.skin().url());
            yaml.set("profile.skin-model", data.skin().model());
        }
        yaml.set("settings.guidance-trail", data.guidanceTrail());
        yaml.set("settings.default-primary-ghost", data.defaultPrimaryGhost().name());
        yaml.set("settings.default-secondary-ghost", data.defaultSecondaryGhost().name());

        // Each course and revision pair becomes courses.<id>.revisions.<n>, the layout that load
        // reads for version 2 and later.
        for (Map.Entry<UUID, Map<Integer, PlayerCourseStats>> courseEntry : data.stats().entrySet()) {
            for (Map.Entry<Integer, PlayerCourseStats> revisionEntry : courseEntry.getValue().entrySet()) {
                final String base = "courses." + courseEntry.getKey() + ".revisions."
                        + revisionEntry.getKey();
                writeStats(yaml, base, revisionEntry.getValue());
            }
        }
        for (Map.Entry<UUID, CourseGhostSettings> entry : data.ghostSettings().entrySet()) {
            writeGhostSelection(yaml, "course-ghosts." + entry.getKey() + ".primary",
                    entry.getValue().primary());
            writeGhostSelection(yaml, "course-ghosts." + entry.getKey() + ".secondary",
                    entry.getValue().secondary());
        }
        return yaml;
    }

    /**
     * Always overwrites the stored name and the skin cache. It returns true only when the name or
     * the skin actually differed, and ensureLoaded uses that result to decide whether to save.
     */
    private boolean refreshOnlineIdentity(final PlayerElytraData data, final Player player) {
        boolean changed = !player.getName().equals(data.lastKnownName());
        data.lastKnownName(player.getName());
        final PlayerTextures textures = player.getPlayerProfile().getTextures();
        // A profile without a skin becomes PlayerSkin.empty(). Otherwise the URL's external form
        // and the skin model's enum name are stored, and change is judged by PlayerSkin.equals.
        final PlayerSkin updated = textures.getSkin() == null ? PlayerSkin.empty()
                : new PlayerSkin(textures.getSkin().toExternalForm(), textures.getSkinModel().name());
        if (!updated.equals(data.skin())) {
            data.skin(updated);
            changed = true;
        }
        skinCache.put(data.uuid(), optionalSkin(data.skin()));
        return changed;
    }

    private static PlayerSkin readSkin(final YamlConfiguration yaml) {
        // Missing keys default to an empty URL and "CLASSIC". No further validation happens here.
        final String url = yaml.getString("profile.skin-url", "");
        final String model = yaml.getString("profile.skin-model", "CLASSIC");
        return new PlayerSkin(url, model);
    }

    private static Optional<PlayerSkin> optionalSkin(final PlayerSkin skin) {
        return skin == null || !skin.present() ? Optional.empty() : Optional.of(skin);
    }

    /**
     * These key names must match the ones loadStats and scanLeaderboard read.
     */
    private static void writeStats(final YamlConfiguration yaml, final String base,
                                   final PlayerCourseStats stats) {
        yaml.set(base + ".attempts", stats.attempts());
        yaml.set(base + ".finishes", stats.finishes());
        yaml.set(base + ".dnfs", stats.dnfs());
        yaml.set(base + ".total-race-millis", stats.totalRaceMillis());
        yaml.set(base + ".total-finish-millis", stats.totalFinishMillis());
        yaml.set(base + ".best-millis", stats.bestMillis());
        yaml.set(base + ".latest-millis", stats.latestMillis());
        yaml.set(base + ".best-splits", stats.bestSplits());
        yaml.set(base + ".ranked-best-millis", stats.rankedBestMillis());
        yaml.set(base + ".ranked-best-splits", stats.rankedBestSplits());
    }

    private static void writeGhostSelection(final YamlConfiguration yaml, final String base,
                                            final GhostSelection selection) {
        yaml.set(base + ".type", selection.type().name());
        // Setting null on a Bukkit configuration removes the path, so selections without a player
        // get no player-uuid key.
        yaml.set(base + ".player-uuid", selection.playerId() == null ? null : selection.playerId().toString());
    }

    private static GhostSelection readGhostSelection(final ConfigurationSection section,
                                                     final String base) throws IOException {
        // A missing type reads as OFF. A leaderboard selection with no stored player becomes OFF
        // instead of failing, but a malformed UUID fails the whole load.
        final GhostSelectionType type = ghostType(section.getString(base + ".type", "OFF"), base + ".type");
        if (type != GhostSelectionType.LEADERBOARD_PLAYER) return GhostSelection.of(type);
        final String raw = section.getString(base + ".player-uuid");
        if (raw == null || raw.isBlank()) return GhostSelection.of(GhostSelectionType.OFF);
        try {
            return GhostSelection.leaderboard(UUID.fromString(raw));
        } catch (IllegalArgumentException exception) {
            throw new IOException(base + ".player-uuid is not a UUID", exception);
        }
    }

    private static GhostSelectionType ghostType(final String raw, final String path)
            throws IOException {
        try {
            // Matching trims and ignores case, so " personal_best " gives PERSONAL_BEST. null
            // gives OFF, and an unknown name raises an IOException that fails the load.
            return GhostSelectionType.valueOf(raw == null ? "OFF" : raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IOException(path + " has an unknown ghost type", exception);
        }
    }

    private static void loadStats(final PlayerCourseStats stats, final ConfigurationSection section,
                                  final String key) throws IOException {
        // Plain best splits are strict: the value must be a list of whole, non-negative numbers,
        // or the load fails.
        final List<Long> splits = new ArrayList<>();
        final Object rawSplits = section.get("best-splits");
        if (rawSplits != null && !(rawSplits instanceof List<?>)) {
            throw new IOException("invalid best-splits list for " + key);
        }
        for (Object value : rawSplits == null ? List.of() : (List<?>) rawSplits) {
            if (value instanceof Number number) {
                final long split = exactLong(number, key + ".best-splits");
                if (split < 0) throw new IOException("negative best-splits value for " + key);
                splits.add(split);
            } else {
                throw new IOException("invalid best-splits value for " + key);
            }
        }
        final long personalBest = timeValue(strictLong(section, "best-millis", -1L), key + ".best-millis");
        final Object rawRanked = section.get("ranked-best-splits");
        List<Long> rankedSplits = new ArrayList<>();
        // Negative ranked splits are dropped rather than rejected. If the key holds something
        // other than a list, it is ignored and the ranked splits stay empty.
        if (rawRanked instanceof List<?> list) {
            for (Object value : list) {
                if (value instanceof Number number) {
                    final long split = exactLong(number, key + ".ranked-best-splits");
                    if (split >= 0) rankedSplits.add(split);
                } else throw new IOException("invalid ranked-best-splits value for " + key);
            }
        }
        // Files written before the ranked keys existed get ranked values equal to the plain
        // personal best.
        final long rankedBest = section.contains("ranked-best-millis")
                ? timeValue(strictLong(section, "ranked-best-millis", -1L), key + ".ranked-best-millis")
                : personalBest;
        // The fallback copies the list, so plain and ranked splits never share one list object.
        if (!section.contains("ranked-best-splits")) rankedSplits = new ArrayList<>(splits);
        // Counters and totals must be zero or more. Best and latest times may also be -1, meaning
        // none.
        stats.load(
                nonNegative(strictLong(section, "attempts", 0L), key + ".attempts"),
                nonNegative(strictLong(section, "finishes", 0L), key + ".finishes"),
                nonNegative(strictLong(section, "dnfs", 0L), key + ".dnfs"),
                nonNegative(strictLong(section, "total-race-millis", 0L), key + ".total-race-millis"),
                nonNegative(strictLong(section, "total-finish-millis", 0L), key + ".total-finish-millis"),
                personalBest,
                timeValue(strictLong(section, "latest-millis", -1L), key + ".latest-millis"),
                splits,
                rankedBest,
                rankedSplits
        );
    }

    private void loadIndex() throws IOException {
        // A missing index is treated like a damaged one and rebuilt from the player files.
        if (!Files.exists(indexPath)) {
            rebuildIndex();
            return;
        }
        try {
            final YamlConfiguration yaml = strictLoad(indexPath);
            if (strictInt(yaml, "data-version", 0) != INDEX_VERSION) {
                throw new IOException("unsupported player-index data-version");
            }
            final ConfigurationSection players = yaml.getConfigurationSection("players");
            if (players != null) for (String key : players.getKeys(false)) {
                final UUID uuid = UUID.fromString(key);
                final String filename = players.getString(key, "");
                // Blank filenames are skipped, so indexedPath never resolves an empty name.
                if (!filename.isBlank()) filenames.put(uuid, filename);
            }
            final ConfigurationSection nameSection = yaml.getConfigurationSection("names");
            if (nameSection != null) for (String key : nameSection.getKeys(false)) {
                // Name keys are used exactly as stored, without normalizing. A bad UUID value
                // throws and triggers the rebuild below, which also clears any entries already
                // added.
                names.put(key, UUID.fromString(nameSection.getString(key, "")));
            }
        } catch (Exception exception) {
            // The index is derived data, so it is rebuilt from the player files.
            plugin.getLogger().warning("player-index.yml could not be loaded; rebuilding derived metadata: "
                    + exception.getMessage());
            rebuildIndex();
        }
    }

    /**
     * Writes the complete maps every time, so the file always mirrors memory.
     */
    private void saveIndex() throws IOException {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", INDEX_VERSION);
        filenames.forEach((uuid, filename) -> yaml.set("players." + uuid, filename));
        names.forEach((name, uuid) -> yaml.set("names." + name, uuid.toString()));
        AtomicYaml.save(yaml, indexPath);
    }

    private void updateIndexEntry(final PlayerElytraData data, final String filename) {
        // After a rename from Steve to Alex, "steve" is removed and "alex" added for this UUID.
        // Names held by other UUIDs stay unless the put takes over the same name.
        filenames.put(data.uuid(), filename);
        // Remove only stale names owned by this UUID.
        names.entrySet().removeIf(entry -> entry.getValue().equals(data.uuid())
                && !entry.getKey().equals(normalize(data.lastKnownName())));
        names.put(normalize(data.lastKnownName()), data.uuid());
    }

    private Path indexedPath(final UUID uuid) {
        final String filename = filenames.get(uuid);
        // Returns null for an unindexed UUID or a blank filename. Callers still check that the
        // file exists.
        return filename == null || filename.isBlank() ? null : playersFolder.resolve(filename);
    }

    private Path directCompatibilityPath(final Player player) {
        // The modern name is accepted here without checking its UUID, because load checks it right
        // afterwards.
        final String safe = safeFilename(player.getName());
        final Path modern = playersFolder.resolve(safe + "_" + player.getUniqueId() + ".yml");
        if (Files.exists(modern)) return modern;

        final Path legacy = playersFolder.resolve(safe + ".yml");
        if (!Files.exists(legacy)) return null;
        final UUID stored = readUuid(legacy);
        // A legacy file is used only if its stored UUID proves it belongs to this exact player.
        return player.getUniqueId().equals(stored) ? legacy : null;
    }

    /**
     * Returns null when the key is missing or anything fails, including an invalid UUID string.
     * Failures also leave a quarantine copy.
     */
    private UUID readUuid(final Path path) {
        try {
            final YamlConfiguration yaml = strictLoad(path);
            final String raw = yaml.getString("uuid");
            return raw == null ? null : UUID.fromString(raw);
        } catch (Exception exception) {
            quarantineCopy(path, "uuid-read-failed");
            return null;
        }
    }

    /**
     * Moves rather than copies the file, under a name such as
     * "<millis>-name-conflict-Steve_<uuid>.yml". A source that is already gone counts as success.
     */
    private boolean archive(final Path source, final String reason) {
        if (source == null || !Files.exists(source)) return true;
        try {
            final Path target = archiveFolder.resolve(Instant.now().toEpochMilli()
                    + "-" + reason + "-" + source.getFileName());
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not archive Ely-sky player data " + source + ": "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Copies and never moves, so the original stays where load and the index expect it. Failures
     * are only logged.
     */
    private void quarantineCopy(final Path source, final String reason) {
        if (source == null || !Files.exists(source)) return;
        try {
            Files.createDirectories(quarantineFolder);
            final Path target = quarantineFolder.resolve(Instant.now().toEpochMilli()
                    + "-" + reason + "-" + source.getFileName());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not create diagnostic copy of Ely-sky player data "
                    + source + ": " + exception.getMessage());
        }
    }

    /**
     * Malformed YAML raises InvalidConfigurationException. No defaults are attached, so absent
     * keys read as null and the callers' fallbacks apply.
     */
    private static YamlConfiguration strictLoad(final Path path)
            throws IOException, InvalidConfigurationException {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(path.toFile());
        return yaml;
    }

    /**
     * Only a real boolean is accepted. A quoted "true" is rejected and fails the load.
     */
    private static boolean optionalBoolean(final YamlConfiguration yaml, final String path,
                                           final boolean fallback) throws IOException {
        final Object raw = yaml.get(path);
        if (raw == null) return fallback;
        if (raw instanceof Boolean value) return value;
        throw new IOException(path + " must be true or false");
    }

    /**
     * Values outside the int range are rejected rather than truncated.
     */
    private static int strictInt(final ConfigurationSection section, final String path,
                                 final int fallback) throws IOException {
        final long value = strictLong(section, path, fallback);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException(path + " must be an integer");
        }
        return (int) value;
    }

    /**
     * An absent key returns the fallback. A non-number, including a quoted number, is rejected.
     */
    private static long strictLong(final ConfigurationSection section, final String path,
                                   final long fallback) throws IOException {
        final Object raw = section.get(path);
        if (raw == null) return fallback;
        if (raw instanceof Number number) return exactLong(number, path);
        throw new IOException(path + " must be an integer");
    }

    /**
     * 12.0 is accepted as 12 and 12.5 is rejected. NaN, infinities and values beyond the long
     * range fail, because the clamped long no longer equals the double.
     */
    private static long exactLong(final Number number, final String path) throws IOException {
        final double decimal = number.doubleValue();
        final long whole = number.longValue();
        if (!Double.isFinite(decimal) || decimal != whole) {
            throw new IOException(path + " must be an integer");
        }
        return whole;
    }

    private static long nonNegative(final long value, final String path) throws IOException {
        if (value < 0L) throw new IOException(path + " must not be negative");
        return value;
    }

    /**
     * -1 is kept as the value for no time. Anything lower is rejected.
     */
    private static long timeValue(final long value, final String path) throws IOException {
        if (value < -1L) throw new IOException(path + " must be -1 or non-negative");
        return value;
    }

    private static String require(final String value, final String field) throws IOException {
        if (value == null || value.isBlank()) throw new IOException("missing " + field);
        return value;
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes "_", so "Sir.Bob"
     * becomes "Sir_Bob". null and the empty string become "player".
     */
    private static String safeFilename(final String name) {
        final String safe = name == null ? "player" : name.replaceAll("[^A-Za-z0-9_-]", "_");
        return safe.isBlank() ? "player" : safe;
    }

    /**
     * null normalizes to "", so it never matches a stored name.
     */
    private static String normalize(final String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /** Thrown when a player's stored data could not be loaded and must not be used or overwritten. */
    public static final class PlayerDataUnavailableException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        public PlayerDataUnavailableException(final UUID uuid) {
            super("Player Ely-sky data is unavailable for " + uuid);
        }

        public PlayerDataUnavailableException(final UUID uuid, final Throwable cause) {
            super("Player Ely-sky data is unavailable for " + uuid, cause);
        }
    }
}
