/*
 * Reads competition.yml into an immutable Snapshot of competition settings and holds the snapshot
 * that is in force. loadCandidate parses and validates the file without touching the held
 * snapshot, so a caller can attempt a reload and keep the old settings if it throws; commit then
 * swaps the candidate in. The constructor does both steps at once, so a bad file makes
 * construction fail with an IOException. Settings come in two parallel groups, casual and
 * competitive, plus shared rank and finish-result options. Only the mode and the two server-record
 * identities are checked against a fixed set of names.
 */
package com.quanetra.elysky.config;

import com.quanetra.elysky.model.CompetitionMode;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CompetitionConfigService {
    private final File file;
    /**
     * Replaced only by the constructor and commit, and never null after construction, because
     * loadCandidate either returns a Snapshot or throws.
     */
    private Snapshot current;

    public CompetitionConfigService(JavaPlugin plugin) throws IOException {
        this.file = new File(plugin.getDataFolder(), "competition.yml");
        this.current = loadCandidate();
    }

    public Snapshot current() {
        return current;
    }

    public Snapshot loadCandidate() throws IOException {
        YamlConfiguration configuration = ConfigFile.load(file);
        // Arguments are positional and must stay in the record's component order, and each boolean
        // takes its default when the key is absent. By default casual hides ranks, names and rival
        // or leaderboard ghosts, while competitive shows them.
        return new Snapshot(
                ConfigFile.enumValue(CompetitionMode.class, configuration.getString("default-mode", "CASUAL"), "competition.yml:default-mode", "CASUAL or COMPETITIVE"),
                configuration.getBoolean("casual.show-personal-best", true),
                configuration.getBoolean("casual.show-server-best", true),
                configuration.getBoolean("casual.show-public-ranks", false),
                configuration.getBoolean("casual.show-player-names", false),
                configuration.getBoolean("casual.allow-rival-ghost", false),
                configuration.getBoolean("casual.allow-leaderboard-player-ghosts", false),
                serverIdentity(configuration.getString("casual.server-record-identity", "HEROBRINE")),
                configuration.getBoolean("competitive.show-personal-best", true),
                configuration.getBoolean("competitive.show-server-best", true),
                configuration.getBoolean("competitive.show-public-ranks", true),
                configuration.getBoolean("competitive.show-player-names", true),
                configuration.getBoolean("competitive.allow-rival-ghost", true),
                configuration.getBoolean("competitive.allow-leaderboard-player-ghosts", true),
                serverIdentity(configuration.getString("competitive.server-record-identity", "RECORD_HOLDER")),
                configuration.getString("rank-eligibility-permission", "elysky.competition.rank").trim(),
                configuration.getBoolean("finish-results.show-rank-change", true),
                configuration.getBoolean("finish-results.show-players-passed", true));
    }

    public void commit(Snapshot snapshot) {
        this.current = snapshot;
    }

    /**
     * Both groups share this helper, so an invalid casual or competitive value gives the same
     * message, which names server-record-identity without its section. For example, '
     * record_holder ' is trimmed and upper-cased to RECORD_HOLDER.
     */
    private static ServerRecordIdentity serverIdentity(String value) throws IOException {
        return ConfigFile.enumValue(ServerRecordIdentity.class, value, "competition.yml:server-record-identity", "HEROBRINE or RECORD_HOLDER");
    }

    public enum ServerRecordIdentity {
        HEROBRINE, RECORD_HOLDER
    }

    public record Snapshot(
            CompetitionMode defaultMode,
            boolean casualPersonalBest,
            boolean casualServerBest,
            boolean casualRanks,
            boolean casualNames,
            boolean casualRival,
            boolean casualLeaderboardGhosts,
            ServerRecordIdentity casualServerIdentity,
            boolean competitivePersonalBest,
            boolean competitiveServerBest,
            boolean competitiveRanks,
            boolean competitiveNames,
            boolean competitiveRival,
            boolean competitiveLeaderboardGhosts,
            ServerRecordIdentity competitiveServerIdentity,
            String rankEligibilityPermission,
            boolean showRankChange,
            boolean showPlayersPassed) {
    }
}
