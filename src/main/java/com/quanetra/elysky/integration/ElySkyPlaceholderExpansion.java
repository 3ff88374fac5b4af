/*
 * Serves PlaceholderAPI requests under the "elysky" identifier. A bare name such as "rank" reads
 * the player's active race. A name with a course suffix, such as "rank_<course>", reads stats for
 * any course found by name or key. onPlaceholderRequest handles the fixed names and hands the rest
 * to coursePlaceholder. That method strips a known prefix and resolves the course, then both paths
 * meet in value, which applies the course's competition visibility rules to each stat.
 */
package com.quanetra.elysky.integration;

import com.quanetra.elysky.ElySkyPlugin;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.PlayerCourseStats;
import com.quanetra.elysky.service.CompetitionService;
import com.quanetra.elysky.service.CourseService;
import com.quanetra.elysky.service.RaceService;
import com.quanetra.elysky.service.RecordService;
import com.quanetra.elysky.storage.PlayerStorage;
import com.quanetra.elysky.util.TimeUtil;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ElySkyPlaceholderExpansion extends PlaceholderExpansion {
    // Longer prefixes first so "rival_time_" is not swallowed by "rival_"
    private static final String[] COURSE_PREFIXES = {
            "personal_best_", "server_best_", "rank_", "attempts_", "finishes_", "rival_time_", "rival_"
    };
    private final ElySkyPlugin plugin;
    private final CourseService courses;
    private final RecordService records;
    private final PlayerStorage players;
    private final RaceService races;
    private final CompetitionService competition;
    private final IntegrationService integrations;

    public ElySkyPlaceholderExpansion(ElySkyPlugin plugin, CourseService courses, RecordService records, PlayerStorage players, RaceService races, CompetitionService competition, IntegrationService integrations) {
        this.plugin = plugin;
        this.courses = courses;
        this.records = records;
        this.players = players;
        this.races = races;
        this.competition = competition;
        this.integrations = integrations;
    }

    @Override public @NotNull String getIdentifier() { return "elysky"; }
    @Override public @NotNull String getAuthor() { return "Example Studio"; }
    @Override public @NotNull String getVersion() { return plugin.getPluginMeta().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() { return true; }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        // Returns an empty string rather than null here, so known placeholders render blank
        // instead of being reported as unknown.
        if (!integrations.papiAvailable()) return "";
        if (player == null) return "";
        // Lowercases only for matching; the original params are kept so coursePlaceholder can read
        // the course name in its given case.
        String key = params.toLowerCase(Locale.ROOT);
        ElytraCourse active = races.activeCourse(player).orElse(null);
        return switch (key) {
            case "course" -> active == null ? "" : active.name();
            case "course_key" -> active == null ? "" : active.key();
            // Unlike the others, this one does not need an active course and yields "false" when
            // the player is not racing.
            case "is_racing" -> Boolean.toString(races.isActive(player));
            case "competition" -> active == null ? "" : competition.mode(active).name();
            case "revision" -> active == null ? "" : Integer.toString(active.revision());
            case "time" -> active == null ? "" : TimeUtil.raceTime(races.elapsedMillis(player));
            // These bare stat names read the active course; with no active course, value returns
            // "".
            case "personal_best", "server_best", "rank", "attempts", "finishes", "rival", "rival_time" -> value(player, active, key);
            default -> coursePlaceholder(player, params, key);
        };
    }

    /**
     * Tries each prefix in array order. For "rival_time_Sky_Loop", "rival_time_" matches first, so
     * the field is "rival_time" and the course text is "Sky_Loop". The lookup tries "Sky_Loop" as
     * a name or key, then "Sky Loop". An unknown course gives "", while a key with no known prefix
     * gives null so PlaceholderAPI treats it as unrecognized.
     */
    private String coursePlaceholder(Player player, String params, String key) {
        for (String candidate : COURSE_PREFIXES) {
            if (!key.startsWith(candidate)) continue;
            String field = candidate.substring(0, candidate.length() - 1);
            String requested = params.substring(candidate.length());
            ElytraCourse course = courses.findNameOrKey(requested).orElseGet(() -> courses.findNameOrKey(requested.replace('_', ' ')).orElse(null));
            return value(player, course, field);
        }
        return null;
    }

    private String value(Player player, ElytraCourse course, String key) {
        // Also returns blank when the player's data cannot be loaded.
        if (course == null || !players.ensureLoaded(player)) return "";
        // Stats are looked up for the course's current revision; null means the player has no
        // stats there yet.
        PlayerCourseStats stats = players.get(player).existingStats(course.id(), course.revision());
        return switch (key) {
            // Passes -1 when there are no stats, leaving TimeUtil.raceTime to format the missing
            // time.
            case "personal_best" -> competition.showPersonalBest(course) ? TimeUtil.raceTime(stats == null ? -1L : stats.bestMillis()) : "";
            case "server_best" -> competition.showServerBest(course) ? TimeUtil.raceTime(records.serverBestMillis(course)) : "";
            case "rank" -> {
                if (!competition.showRanks(course)) yield "";
                int rank = records.rank(course, player.getUniqueId());
                yield rank < 1 ? "" : Integer.toString(rank);
            }
            // Counts fall back to 0 when the player has no stats for this revision.
            case "attempts" -> Long.toString(stats == null ? 0L : stats.attempts());
            case "finishes" -> Long.toString(stats == null ? 0L : stats.finishes());
            // The rival name and time are blank when the course disallows rivals or the records
            // service finds none.
            case "rival" -> competition.allowRival(course)
                    ? records.rival(course, player.getUniqueId()).map(e -> e.playerName()).orElse("")
                    : "";
            case "rival_time" -> competition.allowRival(course)
                    ? records.rival(course, player.getUniqueId()).map(e -> TimeUtil.raceTime(e.bestMillis())).orElse("")
                    : "";
            default -> "";
        };
    }
}
