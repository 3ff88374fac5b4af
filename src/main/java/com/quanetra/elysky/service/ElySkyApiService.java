/*
 * Implements the public ElySkyApi by turning internal courses, records and race state into view
 * objects. Time, rank and leaderboard queries are gated by the course's competition settings, so
 * hidden data comes back empty or -1, the same answer as for an unknown course id. Player-based
 * race queries resolve online players through Bukkit, so offline players are never reported as
 * racing. Starting a course repeats the open, complete and permission checks before delegating to
 * RaceService.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.api.ElySkyApi;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.LeaderboardEntry;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.storage.PlayerStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ElySkyApiService implements ElySkyApi {
    private final CourseService courses;
    private final RecordService records;
    private final RaceService races;
    private final CompetitionService competition;
    private final PlayerStorage players;

    public ElySkyApiService(
            CourseService courses,
            RecordService records,
            RaceService races,
            CompetitionService competition,
            PlayerStorage players
    ) {
        this.courses = courses;
        this.records = records;
        this.races = races;
        this.competition = competition;
        this.players = players;
    }

    @Override
    public List<CourseView> courses() {
        return courses.all().stream().map(this::view).toList();
    }

    @Override
    public Optional<CourseView> findCourse(UUID courseId) {
        return courses.find(courseId).map(this::view);
    }

    @Override
    public Optional<CourseView> findCourse(String nameOrKey) {
        return courses.findNameOrKey(nameOrKey).map(this::view);
    }

    @Override
    public List<LeaderboardView> leaderboard(UUID courseId, int limit) {
        ElytraCourse course = courses.find(courseId).orElse(null);
        // Returns empty for an unknown course, a limit of zero or less, or ranks hidden in the
        // course's mode.
        if (course == null || limit <= 0 || !competition.showRanks(course)) return List.of();
        List<LeaderboardEntry> source = records.leaderboard(course);
        List<LeaderboardView> result = new ArrayList<>(Math.min(limit, source.size()));
        // Positions are 1-based in leaderboard order, e.g. limit 3 over 10 entries yields ranks 1
        // to 3.
        for (int index = 0; index < Math.min(limit, source.size()); index++) {
            LeaderboardEntry entry = source.get(index);
            // With names hidden, the name becomes "Anonymous" and the player id is dropped, but
            // time and replay availability are still reported.
            String name = competition.showNames(course) ? entry.playerName() : "Anonymous";
            Optional<UUID> playerId = competition.showNames(course) ? Optional.of(entry.playerId()) : Optional.empty();
            result.add(new LeaderboardView(index + 1, playerId, name, entry.bestMillis(), records.leaderboardReplayAvailable(course, entry.playerId())));
        }
        return List.copyOf(result);
    }

    @Override
    public OptionalLong personalBestTime(UUID courseId, UUID playerId) {
        ElytraCourse course = courses.find(courseId).orElse(null);
        if (course == null || !competition.showPersonalBest(course)) return OptionalLong.empty();
        // Stats are looked up for the course's current revision only; a negative best time means
        // no time is recorded.
        PlayerCourseStats stats = players.inspect(playerId, course.id(), course.revision())
                .map(PlayerStorage.PlayerRecordView::stats)
                .orElse(null);
        return stats == null || stats.bestMillis() < 0L ? OptionalLong.empty() : OptionalLong.of(stats.bestMillis());
    }

    @Override
    public OptionalLong rankedBestTime(UUID courseId, UUID playerId) {
        ElytraCourse course = courses.find(courseId).orElse(null);
        if (course == null || !competition.showRanks(course)) return OptionalLong.empty();
        // Taken from the course leaderboard entry, not from player stats as personalBestTime is.
        return records.leaderboardEntry(course, playerId)
                .map(entry -> OptionalLong.of(entry.bestMillis()))
                .orElseGet(OptionalLong::empty);
    }

    @Override
    public OptionalLong serverBestTime(UUID courseId) {
        ElytraCourse course = courses.find(courseId).orElse(null);
        if (course == null || !competition.showServerBest(course)) return OptionalLong.empty();
        // A negative value from RecordService means no server best exists.
        long best = records.serverBestMillis(course);
        return best < 0L ? OptionalLong.empty() : OptionalLong.of(best);
    }

    @Override
    public int rank(UUID courseId, UUID playerId) {
        // -1 when the course is unknown or ranks are hidden; otherwise whatever RecordService.rank
        // returns.
        return courses.find(courseId)
                .filter(competition::showRanks)
                .map(course -> records.rank(course, playerId))
                .orElse(-1);
    }

    @Override
    public boolean isRacing(UUID playerId) {
        // getPlayer returns null for offline players, so they are never reported as racing.
        Player player = Bukkit.getPlayer(playerId);
        return player != null && races.isActive(player);
    }

    @Override
    public Optional<UUID> activeCourse(UUID playerId) {
        Player player = Bukkit.getPlayer(playerId);
        return player == null ? Optional.empty() : races.activeCourse(player).map(ElytraCourse::id);
    }

    @Override
    public boolean startCourse(Player player, UUID courseId) {
        ElytraCourse course = courses.find(courseId).orElse(null);
        // Refuses closed, incomplete or inaccessible courses and players already in a race.
        if (course == null || !course.active() || !course.complete() || !courses.canAccess(player, course) || races.isActive(player)) return false;
        races.startCourse(player, course);
        // Success is judged by whether the player is racing afterwards, so a start that
        // RaceService declines reads as false.
        return races.isActive(player);
    }

    @Override
    public boolean invalidateRun(UUID playerId, String reason) {
        return races.invalidate(playerId, reason);
    }

    private CourseView view(ElytraCourse course) {
        // Difficulty is exposed as its enum constant name; counts replace the ring and boost
        // portal lists.
        return new CourseView(
                course.id(),
                course.key(),
                course.name(),
                course.revision(),
                course.active(),
                course.worldName(),
                course.rings().size(),
                course.boostPortals().size(),
                course.description(),
                course.iconMaterial(),
                course.difficulty().name(),
                course.permissionNode()
        );
    }
}
