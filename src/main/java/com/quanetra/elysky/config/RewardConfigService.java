/*
 * Reads rewards.yml into an immutable Snapshot. It holds one Reward for each event and a map of
 * positive rank numbers to milestone Rewards. As with the other config services, loadCandidate
 * parses without installing, and commit swaps the result in. Any bad rank key or money value fails
 * the whole load with an IOException, so the file is either accepted entirely or not at all.
 */
package com.quanetra.elysky.config;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RewardConfigService {
    private final File file;
    private Snapshot current;

    public RewardConfigService(JavaPlugin plugin) throws IOException {
        file = new File(plugin.getDataFolder(), "rewards.yml");
        current = loadCandidate();
    }

    public Snapshot current() { return current; }
    public Snapshot loadCandidate() throws IOException {
        YamlConfiguration configuration = ConfigFile.load(file);
        Map<Integer, Reward> milestones = new TreeMap<>();
        // A missing "rank-milestones" section simply yields no milestones.
        ConfigurationSection milestonesSection = configuration.getConfigurationSection("rank-milestones");
        if (milestonesSection != null) {
            for (String key : milestonesSection.getKeys(false)) {
                int rank;
                // Keys are parsed as ints: "abc" fails here, and "0" or "-3" fail on the next
                // check. Either way the load stops.
                try { rank = Integer.parseInt(key); }
                catch (NumberFormatException exception) { throw new IOException("rewards.yml rank milestone must be a positive integer: " + key, exception); }
                if (rank <= 0) throw new IOException("rewards.yml rank milestone must be a positive integer: " + key);
                milestones.put(rank, reward(configuration, "rank-milestones." + key));
            }
        }
        // Rewards are off unless "enabled" is set.
        return new Snapshot(
                configuration.getBoolean("enabled", false),
                reward(configuration, "first-finish"),
                reward(configuration, "personal-best"),
                reward(configuration, "server-record"),
                reward(configuration, "rank-improvement"),
                Map.copyOf(milestones));
    }
    public void commit(Snapshot snapshot) { current = snapshot; }

    /**
     * Money defaults to 0.0 when absent. NaN, infinity and negative values are rejected, so a
     * stored Reward always has a finite amount of zero or more. A missing commands list becomes an
     * empty unmodifiable list.
     */
    private static Reward reward(YamlConfiguration configuration, String path) throws IOException {
        double money = configuration.getDouble(path + ".vault-money", 0.0D);
        if (!Double.isFinite(money) || money < 0.0D) throw new IOException("rewards.yml:" + path + ".vault-money must be non-negative");
        return new Reward(money, List.copyOf(configuration.getStringList(path + ".commands")));
    }
    public record Snapshot(boolean enabled, Reward firstFinish, Reward personalBest, Reward serverRecord, Reward rankImprovement, Map<Integer, Reward> rankMilestones) { }
    /**
     * A Reward counts as empty only with no money and no commands; for example, 0.0 and an empty
     * list give true.
     */
    public record Reward(double vaultMoney, List<String> commands) { public boolean empty() { return vaultMoney <= 0.0D && commands.isEmpty(); } }
}
