/*
 * Reads equipment.yml into an immutable Snapshot that chooses between the PLAYER and LOAN modes
 * and carries the loan options, and holds the snapshot that is in force. As with the other config
 * services, loadCandidate validates without side effects and commit installs the result, so a
 * failed reload keeps the previous settings.
 */
package com.quanetra.elysky.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class EquipmentConfigService {
    private final File file;
    private Snapshot current;

    public EquipmentConfigService(JavaPlugin plugin) throws IOException {
        this.file = new File(plugin.getDataFolder(), "equipment.yml");
        this.current = loadCandidate();
    }

    public Snapshot current() {
        return current;
    }

    public Snapshot loadCandidate() throws IOException {
        YamlConfiguration configuration = ConfigFile.load(file);
        Mode mode = ConfigFile.enumValue(Mode.class, configuration.getString("mode", "PLAYER"), "equipment.yml:mode", "PLAYER or LOAN");
        // Only the mode and this amount are validated. The bounds are 0 and 36 * 64, which is
        // 2304, the figure written in the message, so both must change together.
        int fireworkAmount = configuration.getInt("loan.firework-amount", 16);
        if (fireworkAmount < 0 || fireworkAmount > 36 * 64) {
            throw new IOException("equipment.yml:loan.firework-amount must be between 0 and 2304");
        }
        return new Snapshot(
                mode,
                configuration.getBoolean("loan.provide-elytra", true),
                configuration.getBoolean("loan.provide-fireworks", true),
                fireworkAmount,
                configuration.getBoolean("loan.prevent-moving-loan-items", true));
    }

    public void commit(Snapshot snapshot) {
        this.current = snapshot;
    }

    public enum Mode {
        PLAYER, LOAN
    }

    public record Snapshot(Mode mode, boolean provideElytra, boolean provideFireworks, int fireworkAmount,
                            boolean preventMovingLoanItems) {
    }
}
