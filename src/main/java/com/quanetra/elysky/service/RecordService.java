/*
 * Tracks race results for each course revision: personal bests, the server record, a ranked
 * leaderboard, and the recorded flight replays that race ghosts play back. Reads go through
 * in-memory caches keyed by course id and revision. Caches fill lazily from storage, and an empty
 * stored leaderboard is rebuilt from player data. finish() first commits the player's stats, then
 * writes the personal replay, the re-sorted leaderboard, the top-N shared replays and any new
 * server record, updating each cache only after its write. Ghosts use only replays whose total
 * time equals the time shown on the leaderboard or in the player's stats. None of the maps is
 * synchronized, so calls must not overlap across threads.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.CompetitionConfigService;
import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.CourseGhostSettings;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.FlightRecord;
import com.quanetra.elysky.model.GhostSelection;
import com.quanetra.elysky.model.GhostSelectionType;
import com.quanetra.elysky.model.LeaderboardEntry;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.model.PlayerElytraData;
import com.quanetra.elysky.model.RaceGhost;
import com.quanetra.elysky.model.ServerRecordMeta;
import com.quanetra.elysky.storage.FlightRecordStorage;
import com.quanetra.elysky.storage.LeaderboardStorage;
import com.quanetra.elysky.storage.PlayerStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RecordService {

    private final JavaPlugin plugin;
    private final PlayerStorage players;
    private final FlightRecordStorage records;
    private final LeaderboardStorage leaderboardStorage;
    private final ElytraConfigService config;
    private final CompetitionService competition;
    /**
     * Holds an Optional so that a known absence is cached too; an empty result stays until
     * clearCourseCaches or repairLeaderboard removes the key.
     */
    private final Map<CourseRevision, Optional<FlightRecord>> serverRecordCache = new HashMap<>();
    /**
     * A value of -1 means no best time is known for that revision.
     */
    private final Map<CourseRevision, Long> serverBestCache = new HashMap<>();
    /**
     * Lists are kept in LeaderboardStorage order, and the rest of the class treats index 0 as the
     * fastest entry.
     */
    private final Map<CourseRevision, List<LeaderboardEntry>> leaderboardCache = new HashMap<>();
    /**
     * The access-order flag (true) moves every read entry to the tail, so trimReplayCache evicts
     * the least recently used replay first; size is capped by replayCacheEntries.
     */
    private final LinkedHashMap<ReplayKey, Optional<FlightRecord>> personalReplayCache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Shared leaderboard replays, cached the same way as personal ones, with least recently used
     * eviction.
     */
    private final LinkedHashMap<ReplayKey, Optional<FlightRecord>> leaderboardReplayCache = new LinkedHashMap<>(16, 0.75f, true);

    public RecordService(JavaPlugin plugin, PlayerStorage players, FlightRecordStorage records,
                         LeaderboardStorage leaderboardStorage, ElytraConfigService config, CompetitionService competition) {
        this.plugin = plugin;
        this.players = players;
        this.records = records;
        this.leaderboardStorage = leaderboardStorage;
        this.config = config;
        this.competition = competition;
    }

    /**
     * Empty results are cached as well, so a missing replay is not reloaded on every call unless
     * caching is disabled.
     */
    public Optional<FlightRecord> personalRecord(ElytraCourse course, UUID playerId) {
        ReplayKey key = replayKey(course, playerId);
        return cachedReplay(personalReplayCache, key, () -> records.loadPersonal(course.id(), course.revision(), playerId));
    }

    /**
     * Returns the server-wide record, taken from the leader of the ranked
     * leaderboard when a matching replay exists.
     */
    public Optional<FlightRecord> serverRecord(ElytraCourse course) {
        // The leader's replay is used only if its time matches the leader's listed time. Otherwise
        // the separately stored server record is used, and whichever result is found, including
        // empty, stays cached.
        CourseRevision key = key(course);
        return serverRecordCache.computeIfAbsent(key, ignored -> {
            List<LeaderboardEntry> board = leaderboard(course);
            if (!board.isEmpty()) {
                Optional<FlightRecord> rankedReplay = replayForLeaderboardPlayer(course, board.getFirst());
                if (rankedReplay.isPresent()) return rankedReplay;
            }
            // Falls back to the stored server record.
            return records.loadServer(course.id(), course.revision());
        });
    }

    public Optional<ServerRecordMeta> serverMeta(ElytraCourse course) {
        return records.loadServerMeta(course.id(), course.revision());
    }

    /**
     * Resolution order: the leader's bestMillis, then the server record's total, then the stored
     * meta time, then -1. Example: empty board, no replay, meta time 83250 gives 83250, and that
     * value is cached.
     */
    public long serverBestMillis(ElytraCourse course) {
        CourseRevision key = key(course);
        Long cached = serverBestCache.get(key);
        if (cached != null) return cached;
        List<LeaderboardEntry> entries = leaderboard(course);
        long resolved = entries.isEmpty()
                ? serverRecord(course).map(FlightRecord::totalMillis)
                        .orElseGet(() -> serverMeta(course).map(ServerRecordMeta::timeMillis).orElse(-1L))
                : entries.getFirst().bestMillis();
        serverBestCache.put(key, resolved);
        return resolved;
    }

    public List<LeaderboardEntry> leaderboard(ElytraCourse course) {
        CourseRevision key = key(course);
        // Returns an immutable copy, so callers cannot change the cached list. The first call for
        // a revision runs bootstrapLeaderboard.
        return List.copyOf(leaderboardCache.computeIfAbsent(key, ignored -> bootstrapLeaderboard(course)));
    }

    public Optional<LeaderboardEntry> leaderboardEntry(ElytraCourse course, UUID playerId) {
        return leaderboard(course).stream()
                .filter(entry -> entry.playerId().equals(playerId))
                .findFirst();
    }

    /**
     * Ranks are 1-based, and -1 means the player is not on the board. Example: a player at index 2
     * has rank 3.
     */
    public int rank(ElytraCourse course, UUID playerId) {
        List<LeaderboardEntry> entries = leaderboard(course);
        for (int i = 0; i < entries.size(); i++) if (entries.get(i).playerId().equals(playerId)) return i + 1;
        return -1;
    }

    /**
     * The rival is the entry directly above the player. Example: a player at index 3 gets the
     * entry at index 2. The leader gets none, and an empty board gives none.
     */
    public Optional<LeaderboardEntry> rival(ElytraCourse course, UUID playerId) {
        List<LeaderboardEntry> entries = leaderboard(course);
        if (entries.isEmpty()) return Optional.empty();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).playerId().equals(playerId)) {
                return i == 0 ? Optional.empty() : Optional.of(entries.get(i - 1));
            }
        }
        // An unranked player races the current slowest ranked time.
        return Optional.of(entries.getLast());
    }

    /** True only when a replay matching the player's leaderboard time exists. */
    public boolean leaderboardReplayAvailable(ElytraCourse course, UUID playerId) {
        return leaderboardEntry(course, playerId)
                .flatMap(entry -> replayForLeaderboardPlayer(course, entry))
                .isPresent();
    }

    /**
     * The primary ghost always wins. The secondary is dropped when it shows the same player or the
     * same replay, so a racer never sees one run twice.
     */
    public ResolvedGhosts resolveGhosts(Player player, ElytraCourse course, PlayerElytraData data) {
        CourseGhostSettings settings = data.ghostSettings(course.id());
        RaceGhost primary = resolveGhost(player, course, data, settings.primary());
        RaceGhost secondary = resolveGhost(player, course, data, settings.secondary());
        if (sameGhost(primary, secondary)) secondary = null;
        return new ResolvedGhosts(primary, secondary);
    }

    private RaceGhost resolveGhost(Player player, ElytraCourse course, PlayerElytraData data,
                                   GhostSelection selection) {
        // Null or OFF means no ghost. The switch below still lists OFF because a switch expression
        // over an enum must be exhaustive.
        if (selection == null || selection.type() == GhostSelectionType.OFF) return null;
        return switch (selection.type()) {
            case OFF -> null;
            // The replay must equal the stored best time exactly. With no stats the expected time
            // is -1, so only a replay totalling -1 ms would pass.
            case PERSONAL_BEST -> {
                if (!competition.showPersonalBest(course)) yield null;
                PlayerCourseStats personalStats = data.existingStats(course.id(), course.revision());
                long expectedBest = personalStats == null ? -1L : personalStats.bestMillis();
                yield personalRecord(course, player.getUniqueId())
                        .filter(record -> record.totalMillis() == expectedBest)
                        .map(r -> new RaceGhost("Personal Best", GhostSelectionType.PERSONAL_BEST,
                        player.getUniqueId(), player.getName(), r, statsSplits(data, course)))
                        .orElse(null);
            }
            // When the identity setting is HEROBRINE, the ghost is labelled "Server Best" and has
            // no player id. The same name and null id also apply when the board is empty. Splits
            // come from the leaderboard leader even when the replay came from the stored server
            // record fallback.
            case SERVER_RECORD -> {
                if (!competition.showServerBest(course)) yield null;
                Optional<FlightRecord> record = serverRecord(course);
                LeaderboardEntry first = leaderboard(course).isEmpty() ? null : leaderboard(course).getFirst();
                boolean anonymous = competition.serverIdentity(course)
                        == CompetitionConfigService.ServerRecordIdentity.HEROBRINE;
                yield record.map(value -> new RaceGhost(
                        anonymous ? "Server Best" : "Server Record", GhostSelectionType.SERVER_RECORD,
                        anonymous || first == null ? null : first.playerId(),
                        anonymous || first == null ? "Herobrine" : first.playerName(),
                        value, first == null ? List.of() : first.bestSplits())).orElse(null);
            }
            // A rival ghost needs a replay matching the rival's listed time; without one, no ghost
            // is shown.
            case RIVAL -> {
                if (!competition.allowRival(course)) yield null;
                yield rival(course, player.getUniqueId())
                        .flatMap(entry -> replayForLeaderboardPlayer(course, entry)
                                .map(record -> new RaceGhost(
                                        "Rival: " + entry.playerName(), GhostSelectionType.RIVAL,
                                        entry.playerId(), entry.playerName(), record, entry.bestSplits())))
                        .orElse(null);
            }
            // The selected player must still be on the current board, and their replay must match
            // their listed time.
            case LEADERBOARD_PLAYER -> {
                if (!competition.allowLeaderboardGhosts(course)) yield null;
                UUID target = selection.playerId();
                if (target == null) yield null;
                LeaderboardEntry entry = leaderboardEntry(course, target).orElse(null);
                yield entry == null ? null :
                        replayForLeaderboardPlayer(course, entry)
                                .map(record -> new RaceGhost(entry.playerName(),
                                        GhostSelectionType.LEADERBOARD_PLAYER, entry.playerId(),
                                        entry.playerName(), record, entry.bestSplits())).orElse(null);
            }
        };
    }

    /**
     * The time filter is applied after the cache lookup, so a cached replay with a mismatched time
     * stays cached but is rejected here.
     */
    private Optional<FlightRecord> replayForLeaderboardPlayer(ElytraCourse course, LeaderboardEntry entry) {
        ReplayKey key = replayKey(course, entry.playerId());
        Optional<FlightRecord> shared = cachedReplay(leaderboardReplayCache, key,
                () -> records.loadLeaderboard(course.id(), course.revision(), entry.playerId()))
                .filter(record -> record.totalMillis() == entry.bestMillis());
        if (shared.isPresent()) return shared;

        // Falls back to the personal replay when it matches the leaderboard time.
        return personalRecord(course, entry.playerId())
                .filter(record -> record.totalMillis() == entry.bestMillis());
    }

    /**
     * Works on a copy of the player data, so nothing changes unless commitCandidate accepts it.
     * Previous best, server time, rank and board are captured before any mutation because the
     * server record check and the passed names are computed from them.
     */
    public FinishOutcome finish(Player player, ElytraCourse course, long totalMillis, List<Long> splits,
                                FlightRecord record) {
        PlayerElytraData current = players.get(player);
        PlayerElytraData candidate = current.copy();
        PlayerCourseStats stats = candidate.stats(course.id(), course.revision());
        boolean firstFinish = stats.finishes() == 0L;
        long previousBest = stats.bestMillis();
        long previousServer = serverBestMillis(course);
        int previousRank = rank(course, player.getUniqueId());
        List<LeaderboardEntry> before = leaderboard(course);

        stats.addRaceTime(totalMillis);
        boolean personalBest = stats.recordFinish(totalMillis, splits);
        boolean rankEligible = competition.rankEligible(player);
        // Short-circuit evaluation means recordRankedFinish is never called for an ineligible
        // player, so their ranked stats stay untouched.
        boolean rankedBest = rankEligible && stats.recordRankedFinish(totalMillis, splits);
        // If the stats commit fails, nothing else is written: no replays, leaderboard or server
        // record. The outcome reports statsSaved false with the old rank twice.
        if (!players.commitCandidate(player, candidate)) {
            return new FinishOutcome(false, false, firstFinish,
                    previousBest, previousServer, false, false, false, false,
                    previousRank, previousRank, List.of());
        }

        // Stays true when there is no new personal best, because then there was nothing to save.
        boolean personalReplaySaved = true;
        if (personalBest) {
            personalReplaySaved = records.savePersonal(course.id(), course.revision(), player.getUniqueId(), record);
            // A failed save caches empty rather than leaving the previous best's replay, which no
            // longer matches the new best time.
            cacheReplay(personalReplayCache, replayKey(course, player.getUniqueId()),
                    personalReplaySaved ? Optional.of(record) : Optional.empty());
        }

        boolean leaderboardSaved = true;
        boolean serverRecord = false;
        int newRank = previousRank;
        List<String> passed = List.of();
        if (rankedBest) {
            List<LeaderboardEntry> updated = new ArrayList<>(before);
            // Removes the player's old entry before adding the new one, so each player appears
            // once.
            updated.removeIf(entry -> entry.playerId().equals(player.getUniqueId()));
            updated.add(new LeaderboardEntry(player.getUniqueId(), player.getName(), totalMillis, splits,
                    System.currentTimeMillis()));
            updated.sort(LeaderboardStorage.order());
            try {
                leaderboardStorage.save(course.id(), course.revision(), updated);
                // The caches are touched only after the save succeeds, so an IOException leaves
                // them showing the old board.
                leaderboardCache.put(key(course), updated);
                serverBestCache.put(key(course), updated.isEmpty() ? -1L : updated.getFirst().bestMillis());
                newRank = rankOf(updated, player.getUniqueId());
                passed = passedNames(before, previousRank, newRank, player.getUniqueId());

                // Only the top N players keep shared replays, with N capped by the board size.
                // Example: a limit of 3 on a 10-entry board keeps ranks 1 to 3.
                int keepCount = Math.min(config.current().leaderboardGhostTrajectories(), updated.size());
                Set<UUID> keep = new LinkedHashSet<>();
                for (int i = 0; i < keepCount; i++) keep.add(updated.get(i).playerId());
                ReplayKey playerReplayKey = replayKey(course, player.getUniqueId());
                if (keep.contains(player.getUniqueId())) {
                    boolean sharedSaved = records.saveLeaderboard(course.id(), course.revision(),
                            player.getUniqueId(), record);
                    cacheReplay(leaderboardReplayCache, playerReplayKey,
                            sharedSaved ? Optional.of(record) : Optional.empty());
                } else {
                    // A player outside the top N loses any cached shared replay, since pruning
                    // below deletes the stored one as well.
                    leaderboardReplayCache.remove(playerReplayKey);
                }
                // Players pushed out of the top N by this finish have their stored and cached
                // shared replays removed.
                records.pruneLeaderboard(course.id(), course.revision(), keep);
                pruneLeaderboardReplayCache(course, keep);

                // A server record needs the player to lead with exactly this time and to beat the
                // previous best, or to have no previous best at all. Example: previous 61000, new
                // 60500 is true; a tie at 61000 is false.
                serverRecord = !updated.isEmpty()
                        && updated.getFirst().playerId().equals(player.getUniqueId())
                        && updated.getFirst().bestMillis() == totalMillis
                        && (previousServer < 0L || totalMillis < previousServer);
                if (serverRecord) {
                    records.saveServer(course.id(), course.revision(), record, player.getUniqueId());
                    serverRecordCache.put(key(course), Optional.of(record));
                    serverBestCache.put(key(course), totalMillis);
                }
            } catch (IOException exception) {
                leaderboardSaved = false;
                plugin.getLogger().warning("Could not save leaderboard result for "
                        + course.key() + ": " + exception.getMessage());
            }
        }

        return new FinishOutcome(personalBest, serverRecord, firstFinish,
                previousBest, previousServer, true, personalReplaySaved, leaderboardSaved,
                rankEligible, previousRank, newRank, passed);
    }

    /**
     * Rebuilds the board from player data. Server caches are dropped so they recompute lazily. For
     * the top N, a matching shared replay is kept; otherwise a personal replay with the same time
     * is copied to shared storage. Players with neither match are left out of keep, so their
     * shared replay is pruned. Returns false if saving the board throws.
     */
    public boolean repairLeaderboard(ElytraCourse course) {
        List<LeaderboardEntry> rebuilt = players.scanLeaderboard(course.id(), course.revision());
        // Cached shared replays for this revision are cleared before the save, so even a failed
        // repair drops them.
        leaderboardReplayCache.keySet().removeIf(key -> key.matches(course));
        try {
            leaderboardStorage.save(course.id(), course.revision(), rebuilt);
            leaderboardCache.put(key(course), rebuilt);
            serverBestCache.remove(key(course));
            serverRecordCache.remove(key(course));
            int keepCount = Math.min(config.current().leaderboardGhostTrajectories(), rebuilt.size());
            Set<UUID> keep = new LinkedHashSet<>();
            for (int i = 0; i < keepCount; i++) {
                LeaderboardEntry entry = rebuilt.get(i);
                Optional<FlightRecord> shared = records
                        .loadLeaderboard(course.id(), course.revision(), entry.playerId())
                        .filter(record -> record.totalMillis() == entry.bestMillis());
                if (shared.isPresent()) {
                    keep.add(entry.playerId());
                    cacheReplay(leaderboardReplayCache, replayKey(course, entry.playerId()), shared);
                    continue;
                }
                records.loadPersonal(course.id(), course.revision(), entry.playerId())
                        .filter(record -> record.totalMillis() == entry.bestMillis())
                        .ifPresent(record -> {
                            if (records.saveLeaderboard(course.id(), course.revision(), entry.playerId(), record)) {
                                keep.add(entry.playerId());
                                cacheReplay(leaderboardReplayCache, replayKey(course, entry.playerId()),
                                        Optional.of(record));
                            }
                        });
            }
            records.pruneLeaderboard(course.id(), course.revision(), keep);
            pruneLeaderboardReplayCache(course, keep);
            return true;
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not rebuild leaderboard for "
                    + course.key() + ": " + exception.getMessage());
            return false;
        }
    }

    public Optional<PlayerStorage.PlayerRecordView> inspect(ElytraCourse course, String playerNameOrUuid) {
        // The argument may be a player name or a UUID string; resolvePlayer turns it into an id
        // before the revision's stats are read.
        return players.resolvePlayer(playerNameOrUuid)
                .flatMap(id -> players.inspect(id, course.id(), course.revision()));
    }

    /**
     * Every step runs even if an earlier one fails, because each result is stored before they are
     * combined. The method returns true only if all four succeed, and caches for every revision of
     * the course are cleared regardless.
     */
    public boolean removePlayerRecord(ElytraCourse course, UUID playerId) {
        boolean playerSaved = players.removeRevision(playerId, course.id(), course.revision());
        boolean personalDeleted = records.deletePersonal(course.id(), course.revision(), playerId);
        boolean sharedDeleted = records.deleteLeaderboard(course.id(), course.revision(), playerId);
        boolean boardRepaired = repairLeaderboard(course);
        clearCourseCaches(course.id());
        return playerSaved && personalDeleted && sharedDeleted && boardRepaired;
    }

    /**
     * Returns the number of players reset, or -1 when the empty leaderboard could not be saved. In
     * that case the caches are not cleared.
     */
    public int resetCurrentRevision(ElytraCourse course) {
        int removed = players.resetRevision(course.id(), course.revision());
        records.clearRevision(course.id(), course.revision());
        try {
            leaderboardStorage.save(course.id(), course.revision(), List.of());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not clear leaderboard metadata for "
                    + course.key() + ": " + exception.getMessage());
            return -1;
        }
        clearCourseCaches(course.id());
        return removed;
    }

    /**
     * Matches on course id only, so entries for every revision of the course are removed.
     */
    public void clearCourseCaches(UUID courseId) {
        serverRecordCache.keySet().removeIf(key -> key.courseId().equals(courseId));
        serverBestCache.keySet().removeIf(key -> key.courseId().equals(courseId));
        leaderboardCache.keySet().removeIf(key -> key.courseId().equals(courseId));
        personalReplayCache.keySet().removeIf(key -> key.courseId().equals(courseId));
        leaderboardReplayCache.keySet().removeIf(key -> key.courseId().equals(courseId));
    }

    /**
     * Shrinks both replay caches to the current replayCacheEntries value; a value of 0 empties
     * them.
     */
    public void refreshReplayCacheLimit() {
        trimReplayCache(personalReplayCache);
        trimReplayCache(leaderboardReplayCache);
    }

    /**
     * A limit of 0 disables caching: the loader runs on every call and nothing is stored. A cached
     * empty Optional is non-null, so a known absence is returned without reloading.
     */
    private Optional<FlightRecord> cachedReplay(LinkedHashMap<ReplayKey, Optional<FlightRecord>> cache,
                                                ReplayKey key, Supplier<Optional<FlightRecord>> loader) {
        int limit = config.current().replayCacheEntries();
        if (limit == 0) return loader.get();
        Optional<FlightRecord> cached = cache.get(key);
        if (cached != null) return cached;
        Optional<FlightRecord> loaded = loader.get();
        cacheReplay(cache, key, loaded);
        return loaded;
    }

    private void cacheReplay(LinkedHashMap<ReplayKey, Optional<FlightRecord>> cache, ReplayKey key,
                             Optional<FlightRecord> record) {
        // With caching disabled, the key is removed so an older entry cannot be served after a
        // later re-enable.
        if (config.current().replayCacheEntries() == 0) {
            cache.remove(key);
            return;
        }
        cache.put(key, record);
        trimReplayCache(cache);
    }

    /**
     * Evicts from the head of the access-ordered map. Example: limit 2 with A then B; get(A)
     * reorders to B, A; put(C) gives B, A, C; trimming then removes B.
     */
    private void trimReplayCache(LinkedHashMap<ReplayKey, Optional<FlightRecord>> cache) {
        int limit = config.current().replayCacheEntries();
        if (limit == 0) {
            cache.clear();
            return;
        }
        while (cache.size() > limit) {
            var iterator = cache.keySet().iterator();
            if (!iterator.hasNext()) return;
            iterator.next();
            iterator.remove();
        }
    }

    /**
     * A non-empty stored board is used as is. Otherwise the board is rebuilt from player data and
     * saved only if non-empty. A failed save is logged, and the rebuilt list is still returned and
     * cached. An empty result is cached too, so the stores are not read again until the caches are
     * cleared.
     */
    private List<LeaderboardEntry> bootstrapLeaderboard(ElytraCourse course) {
        List<LeaderboardEntry> loaded = leaderboardStorage.load(course.id(), course.revision());
        if (!loaded.isEmpty()) return loaded;
        // Rebuilds from player data when no stored leaderboard exists.
        List<LeaderboardEntry> rebuilt = players.scanLeaderboard(course.id(), course.revision());
        if (!rebuilt.isEmpty()) {
            try {
                leaderboardStorage.save(course.id(), course.revision(), rebuilt);
            } catch (IOException exception) {
                plugin.getLogger().warning("Could not save rebuilt leaderboard for "
                        + course.key() + ": " + exception.getMessage());
            }
        }
        return rebuilt;
    }

    /**
     * Touches only entries for this course revision; other revisions keep their cached replays.
     */
    private void pruneLeaderboardReplayCache(ElytraCourse course, Set<UUID> keep) {
        leaderboardReplayCache.keySet().removeIf(key -> key.matches(course) && !keep.contains(key.playerId()));
    }

    private static ReplayKey replayKey(ElytraCourse course, UUID playerId) {
        return new ReplayKey(course.id(), course.revision(), playerId);
    }

    private List<Long> statsSplits(PlayerElytraData data, ElytraCourse course) {
        PlayerCourseStats stats = data.existingStats(course.id(), course.revision());
        return stats == null ? List.of() : stats.bestSplits();
    }

    /**
     * Two ghosts count as the same when they share a non-null player id. Otherwise the replays are
     * compared with equals, which covers ghosts with no player id, such as an anonymous server
     * ghost.
     */
    private static boolean sameGhost(RaceGhost a, RaceGhost b) {
        if (a == null || b == null) return false;
        if (a.playerId() != null && b.playerId() != null && a.playerId().equals(b.playerId())) return true;
        return a.record().equals(b.record());
    }

    /**
     * Same 1-based or -1 rule as rank, applied to a list that has not been cached yet.
     */
    private static int rankOf(List<LeaderboardEntry> entries, UUID playerId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).playerId().equals(playerId)) return i + 1;
        }
        return -1;
    }

    /**
     * Names come from the pre-finish board, skipping the player's own entry. A newly ranked player
     * passes everyone from the new position down. Example: 5 old entries and new rank 2 gives
     * indices 1 to 4, which is 4 names. An improving player passes indices newRank-1 through
     * previousRank-2. Example: rank 5 to rank 2 gives indices 1 to 3.
     */
    private static List<String> passedNames(List<LeaderboardEntry> before, int previousRank, int newRank,
                                            UUID playerId) {
        if (newRank < 1) return List.of();
        List<String> result = new ArrayList<>();
        if (previousRank < 0) {
            for (int i = newRank - 1; i < before.size(); i++) {
                LeaderboardEntry entry = before.get(i);
                if (!entry.playerId().equals(playerId)) result.add(entry.playerName());
            }
        } else if (newRank < previousRank) {
            for (int i = newRank - 1; i < Math.min(previousRank - 1, before.size()); i++) {
                LeaderboardEntry entry = before.get(i);
                if (!entry.playerId().equals(playerId)) result.add(entry.playerName());
            }
        }
        return List.copyOf(result);
    }

    private static CourseRevision key(ElytraCourse course) {
        return new CourseRevision(course.id(), course.revision());
    }

    /**
     * Including the revision keeps cached results for different revisions of a course apart.
     */
    private record CourseRevision(UUID courseId, int revision) {}

    /**
     * Identifies one player's replay on one course revision; matches ignores the player and checks
     * course and revision only.
     */
    private record ReplayKey(UUID courseId, int revision, UUID playerId) {
        private boolean matches(ElytraCourse course) {
            return courseId.equals(course.id()) && revision == course.revision();
        }
    }

    public record ResolvedGhosts(RaceGhost primary, RaceGhost secondary) {}
    /**
     * Rank fields are 1-based, with -1 for unranked. statsSaved false means nothing else was
     * written, and leaderboardSaved stays true when no ranked best was set.
     */
    public record FinishOutcome(boolean personalBest, boolean serverRecord, boolean firstFinish,
                                long previousPersonalBest, long previousServerBest,
                                boolean statsSaved, boolean personalReplaySaved,
                                boolean leaderboardSaved, boolean rankEligible,
                                int previousRank, int newRank, List<String> passedPlayers) {}
}
