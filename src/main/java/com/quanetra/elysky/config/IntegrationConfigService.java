/*
 * Reads integrations.yml from the plugin data folder into an immutable Snapshot of integration
 * toggles and player display settings. The constructor parses the file once and installs the
 * result. After that, loadCandidate parses a fresh Snapshot without touching the live one, and
 * commit installs it. This lets a caller parse and check a new file before swapping it in. Readers
 * should call current() each time rather than keep an old Snapshot.
 */
package com.quanetra.elysky.config;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class IntegrationConfigService {
    private final File file;
    private Snapshot current;

    public IntegrationConfigService(JavaPlugin plugin) throws IOException {
        file = new File(plugin.getDataFolder(), "integrations.yml");
        current = loadCandidate();
    }

    public Snapshot current() { return current; }
    public Snapshot loadCandidate() throws IOException {
        YamlConfiguration configuration = ConfigFile.load(file);
        // An absent key falls back to "AUTO". The raw text, a location label and the list of
        // accepted names are handed to ConfigFile.enumValue, which turns the text into the enum.
        DisplayProvider provider = ConfigFile.enumValue(DisplayProvider.class, configuration.getString("player-display.provider", "AUTO"), "integrations.yml:player-display.provider", "AUTO, LUCKPERMS, VAULT, or NONE");
        // Every integration toggle defaults to true, while prefix and suffix default to false. The
        // format defaults to "{prefix}{player}{suffix}", so a missing file section still yields a
        // usable Snapshot.
        return new Snapshot(
                configuration.getBoolean("placeholderapi.enabled", true),
                configuration.getBoolean("placeholderapi.parse-external-placeholders", true),
                configuration.getBoolean("miniplaceholders.enabled", true),
                configuration.getBoolean("vault.enabled", true),
                configuration.getBoolean("vault.economy", true),
                configuration.getBoolean("vault.chat", true),
                configuration.getBoolean("luckperms.enabled", true),
                provider,
                configuration.getBoolean("player-display.use-prefix", false),
                configuration.getBoolean("player-display.use-suffix", false),
                configuration.getString("player-display.format", "{prefix}{player}{suffix}"));
    }
    /**
     * Replaces the live Snapshot as given, with no further checks.
     */
    public void commit(Snapshot snapshot) { current = snapshot; }
    public enum DisplayProvider { AUTO, LUCKPERMS, VAULT, NONE }
    public record Snapshot(boolean papiEnabled, boolean papiParseExternal, boolean miniEnabled, boolean vaultEnabled, boolean vaultEconomy, boolean vaultChat, boolean luckPermsEnabled, DisplayProvider displayProvider, boolean displayPrefix, boolean displaySuffix, String displayFormat) { }
}
