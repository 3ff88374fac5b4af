/*
 * Decides whether a course runs casual or competitive, then answers each display or feature toggle
 * from the matching half of the paired casual/competitive configuration. mode() reads the course's
 * own setting and uses the configured default only when the course inherits. Every show/allow
 * method goes through competitive(), so one per-course decision picks which config flag applies.
 * config.current() is fetched on every call rather than cached here, so answers follow whatever
 * the config service returns at that moment.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.CompetitionConfigService;
import com.quanetra.elysky.model.CompetitionMode;
import com.quanetra.elysky.model.ElytraCourse;

import org.bukkit.entity.Player;

public final class CompetitionService {
    private final CompetitionConfigService config;

    public CompetitionService(CompetitionConfigService config) {
        this.config = config;
    }

    public CompetitionMode mode(ElytraCourse course) {
        // The switch expression has no default, so the compiler requires a branch for each setting
        // constant; only INHERIT consults configuration.
        return switch (course.competitionSetting()) {
            case CASUAL -> CompetitionMode.CASUAL;
            case COMPETITIVE -> CompetitionMode.COMPETITIVE;
            case INHERIT -> config.current().defaultMode();
        };
    }

    public boolean competitive(ElytraCourse course) {
        return mode(course) == CompetitionMode.COMPETITIVE;
    }

    public boolean showPersonalBest(ElytraCourse course) {
        return competitive(course) ? config.current().competitivePersonalBest() : config.current().casualPersonalBest();
    }

    public boolean showServerBest(ElytraCourse course) {
        return competitive(course) ? config.current().competitiveServerBest() : config.current().casualServerBest();
    }

    public boolean showRanks(ElytraCourse course) {
        return competitive(course) ? config.current().competitiveRanks() : config.current().casualRanks();
    }

    public boolean showNames(ElytraCourse course) {
        return competitive(course) ? config.current().competitiveNames() : config.current().casualNames();
    }

    public boolean allowRival(ElytraCourse course) {
        return competitive(course) ? config.current().competitiveRival() : config.current().casualRival();
    }

    public boolean allowLeaderboardGhosts(ElytraCourse course) {
        return competitive(course)
                ? config.current().competitiveLeaderboardGhosts()
                : config.current().casualLeaderboardGhosts();
    }

    public CompetitionConfigService.ServerRecordIdentity serverIdentity(ElytraCourse course) {
        return competitive(course)
                ? config.current().competitiveServerIdentity()
                : config.current().casualServerIdentity();
    }

    /**
     * An empty or whitespace-only permission string makes every player eligible; otherwise the
     * player must hold that node.
     */
    public boolean rankEligible(Player player) {
        String permission = config.current().rankEligibilityPermission();
        return permission.isBlank() || player.hasPermission(permission);
    }

    /**
     * Rank changes appear only when ranks are visible in the course's mode and the global toggle
     * is on; either one off hides them.
     */
    public boolean showRankChange(ElytraCourse course) {
        return showRanks(course) && config.current().showRankChange();
    }

    /**
     * Needs ranks and names both visible plus the global toggle, e.g. a competitive course with
     * names hidden returns false even when showPlayersPassed is true.
     */
    public boolean showPlayersPassed(ElytraCourse course) {
        return showRanks(course) && showNames(course) && config.current().showPlayersPassed();
    }
}
