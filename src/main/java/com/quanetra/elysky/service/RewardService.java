/*
 * Pays course rewards when a player finishes a flight. onFinish turns the FinishOutcome from
 * RecordService into named triggers. For each trigger, grant asks the reward ledger to claim an id
 * built from course id, course revision, player UUID, trigger and a value, and only on success
 * deposits Vault money and runs the configured commands as the console. Commands have their
 * {placeholder} tokens filled in and then pass through the integration service's parsePapi step
 * before dispatch.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.RewardConfigService;
import com.quanetra.elysky.integration.IntegrationService;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.storage.RewardLedgerStorage;
import com.quanetra.elysky.util.TimeUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class RewardService {
    private final JavaPlugin plugin;
    private final RewardConfigService config;
    private final IntegrationService integrations;
    /**
     * Decides, through claim, whether a claim id is new; grant pays nothing when claim returns
     * false.
     */
    private final RewardLedgerStorage ledger;

    public RewardService(
            JavaPlugin plugin,
            RewardConfigService config,
            IntegrationService integrations,
            RewardLedgerStorage ledger
    ) {
        this.plugin = plugin;
        this.config = config;
        this.integrations = integrations;
        this.ledger = ledger;
    }

    public void onFinish(
            Player player,
            ElytraCourse course,
            long millis,
            RecordService.FinishOutcome outcome
    ) {
        // Nothing is granted unless rewards are enabled and the finish stats were saved.
        if (!config.current().enabled() || !outcome.statsSaved()) {
            return;
        }

        // The first three triggers are independent, so one run can be a first finish, a personal
        // best and a server record and receive all three. Their claim value is the run time in
        // milliseconds, so a different time gives a different claim id.
        if (outcome.firstFinish()) {
            grant(player, course, "first-finish", Long.toString(millis), millis, outcome.newRank(), config.current().firstFinish());
        }
        if (outcome.personalBest()) {
            grant(player, course, "personal-best", Long.toString(millis), millis, outcome.newRank(), config.current().personalBest());
        }
        // A server record pays only when the run is also rank eligible.
        if (outcome.serverRecord() && outcome.rankEligible()) {
            grant(player, course, "server-record", Long.toString(millis), millis, outcome.newRank(), config.current().serverRecord());
        }
        // Rank rewards stop here unless the rank got better, so milestones are only checked after
        // the rank-improvement grant.
        if (!rankImproved(outcome)) {
            return;
        }
        // The claim value is the new rank, so reaching the same rank again on the same course
        // revision does not pay twice.
        grant(player, course, "rank-improvement", Integer.toString(outcome.newRank()), millis, outcome.newRank(), config.current().rankImprovement());
        // Each configured milestone is granted on its own under trigger rank-N; going from rank 30
        // to rank 4 with milestones 25, 10 and 5 crosses all three and grants each.
        for (Map.Entry<Integer, RewardConfigService.Reward> entry : config.current().rankMilestones().entrySet()) {
            int milestone = entry.getKey();
            if (crossedMilestone(outcome, milestone)) {
                grant(player, course, "rank-" + milestone, Integer.toString(milestone), millis, outcome.newRank(), entry.getValue());
            }
        }
    }

    /**
     * True for an eligible, positive new rank that either has no previous rank (negative) or is
     * numerically lower; previous 12 and new 7 qualifies, previous 7 and new 7 does not.
     */
    private boolean rankImproved(RecordService.FinishOutcome outcome) {
        return outcome.rankEligible()
                && outcome.newRank() > 0
                && (outcome.previousRank() < 0 || outcome.newRank() < outcome.previousRank());
    }

    /**
     * A milestone is crossed when the new rank is at or inside it and the previous rank was
     * outside it or absent; for milestone 10, going from 12 to 7 crosses it, going from 8 to 3
     * does not.
     */
    private boolean crossedMilestone(RecordService.FinishOutcome outcome, int milestone) {
        return outcome.newRank() <= milestone
                && (outcome.previousRank() < 0 || outcome.previousRank() > milestone);
    }

    private void grant(
            Player player,
            ElytraCourse course,
            String trigger,
            String discriminator,
            long millis,
            int rank,
            RewardConfigService.Reward reward
    ) {
        // A missing or empty reward returns before the ledger, so no claim is spent on it.
        if (reward == null || reward.empty()) {
            return;
        }
        String claimId = claimId(player, course, trigger, discriminator);
        // Claiming comes before paying, so a repeat with the same claim id stops here, and a
        // failed deposit or command afterwards leaves the claim recorded.
        if (!ledger.claim(player.getUniqueId(), claimId)) {
            return;
        }
        // Only positive amounts are deposited; a failed deposit is logged and the commands below
        // still run.
        if (reward.vaultMoney() > 0.0 && !integrations.deposit(player, reward.vaultMoney())) {
            plugin.getLogger().warning("Reward " + claimId + " was recorded, but the Vault deposit failed. The reward will not be retried automatically to avoid a duplicate payout.");
        }
        Map<String, String> tokens = rewardTokens(player, course, trigger, discriminator, millis, rank);
        for (String raw : reward.commands()) {
            String command = replaceTokens(raw, tokens);
            command = integrations.parsePapi(player, command);
            // Bukkit's dispatchCommand takes the command without a leading slash, so one is
            // dropped; a command left blank after substitution is skipped.
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            if (!command.isBlank()) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            }
        }
    }

    private static String claimId(Player player, ElytraCourse course, String trigger, String discriminator) {
        // Example: course id sky, revision 3, trigger rank-10 and value 10 give
        // sky:3:<uuid>:rank-10:10. A new revision yields new ids, so rewards can be earned again.
        return course.id() + ":" + course.revision() + ":" + player.getUniqueId() + ":" + trigger + ":" + discriminator;
    }

    private static Map<String, String> rewardTokens(
            Player player,
            ElytraCourse course,
            String trigger,
            String discriminator,
            long millis,
            int rank
    ) {
        // LinkedHashMap keeps insertion order, so replaceTokens substitutes player first and rank
        // last.
        Map<String, String> tokens = new LinkedHashMap<>();
        tokens.put("player", player.getName());
        tokens.put("uuid", player.getUniqueId().toString());
        tokens.put("course", course.name());
        tokens.put("course-key", course.key());
        tokens.put("revision", Integer.toString(course.revision()));
        tokens.put("trigger", trigger);
        tokens.put("value", discriminator);
        tokens.put("time", TimeUtil.raceTime(millis));
        // The rank token is empty when there is no positive rank.
        tokens.put("rank", rank > 0 ? Integer.toString(rank) : "");
        return tokens;
    }

    /**
     * Replaces each literal {key} with its value using plain string replace, in map order; with
     * player Pilot, give {player} diamond becomes give Pilot diamond. Placeholders with no
     * matching key stay as written.
     */
    private static String replaceTokens(String input, Map<String, String> tokens) {
        String result = input;
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            result = result.replace("{" + token.getKey() + "}", token.getValue());
        }
        return result;
    }
}
