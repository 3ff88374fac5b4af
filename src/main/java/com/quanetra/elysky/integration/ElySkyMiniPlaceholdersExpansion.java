/*
 * Registers a MiniPlaceholders expansion under "elysky" with four player tags: course, course_key,
 * is_racing and rank. Each resolver checks integrations.miniPlaceholdersAvailable() at the moment
 * it resolves. If the integration is switched off in config, the tags yield empty text (or "false"
 * for is_racing) instead of race data.
 */
package com.quanetra.elysky.integration;

import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.service.CompetitionService;
import com.quanetra.elysky.service.RaceService;
import com.quanetra.elysky.service.RecordService;

import io.github.miniplaceholders.api.Expansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.Tag;

import org.bukkit.entity.Player;

public final class ElySkyMiniPlaceholdersExpansion {
    private ElySkyMiniPlaceholdersExpansion() { }

    /**
     * Builds and registers the expansion in one call. The registered lambdas keep references to
     * the passed services.
     */
    public static void register(RaceService races, RecordService records, CompetitionService competition, IntegrationService integrations) {
        Expansion.builder("elysky")
                .audiencePlaceholder(Player.class, "course", (player, queue, context) -> tag(integrations.miniPlaceholdersAvailable()
                        ? races.activeCourse(player).map(ElytraCourse::name).orElse("")
                        : ""))
                .audiencePlaceholder(Player.class, "course_key", (player, queue, context) -> tag(integrations.miniPlaceholdersAvailable()
                        ? races.activeCourse(player).map(ElytraCourse::key).orElse("")
                        : ""))
                .audiencePlaceholder(Player.class, "is_racing", (player, queue, context) -> tag(Boolean.toString(integrations.miniPlaceholdersAvailable() && races.isActive(player))))
                .audiencePlaceholder(Player.class, "rank", (player, queue, context) -> {
                    // Rank is blank when the integration is off, the player has no active course,
                    // the course hides ranks, or the rank is below 1.
                    if (!integrations.miniPlaceholdersAvailable()) return tag("");
                    ElytraCourse course = races.activeCourse(player).orElse(null);
                    if (course == null || !competition.showRanks(course)) return tag("");
                    int rank = records.rank(course, player.getUniqueId());
                    return tag(rank < 1 ? "" : Integer.toString(rank));
                })
                .build()
                .register();
    }

    /**
     * Wraps the string as plain text in a self-closing tag, so the value is inserted as literal
     * text and not parsed as MiniMessage.
     */
    private static Tag tag(String value) {
        return Tag.selfClosingInserting(Component.text(value));
    }
}
