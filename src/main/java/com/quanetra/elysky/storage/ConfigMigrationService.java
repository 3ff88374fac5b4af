/*
 * Brings each listed YAML file in the plugin's data folder up to its expected schema version.
 * Files that are absent or already current are skipped, and a file with a newer version aborts the
 * call with an IOException. Each older file is first copied into one timestamped backup folder
 * shared by the whole call. Its renamed keys are then moved, any keys it lacks are filled in from
 * the bundled copy, and it is stamped with the expected version and written back through
 * AtomicYaml.
 */
package com.quanetra.elysky.storage;

import com.quanetra.elysky.util.AtomicYaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Safely migrates bundled YAML schema without replacing existing user settings. */
public final class ConfigMigrationService {
    private ConfigMigrationService() {
    }

    /**
     * Files are handled in the map's iteration order, and each is saved before the next is read,
     * so a failure partway leaves the earlier files already migrated.
     */
    public static void ensureCurrent(JavaPlugin plugin, Map<String, Integer> expectedVersions) throws IOException {
        Path backupRun = null;
        for (Map.Entry<String, Integer> entry : expectedVersions.entrySet()) {
            String name = entry.getKey();
            int expected = entry.getValue();
            Path path = plugin.getDataFolder().toPath().resolve(name);
            if (!Files.exists(path)) {
                continue;
            }
            YamlConfiguration disk = load(path);
            // A file without the key reads as 0, so it is migrated to any positive expected
            // version.
            int actual = disk.getInt("config-version", 0);
            if (actual > expected) {
                throw new IOException(name + " uses newer configuration schema " + actual
                        + "; this Ely-sky build supports up to " + expected + ".");
            }
            if (actual == expected) {
                continue;
            }
            // The backup folder is created only when the first file actually needs migrating, and
            // every later file in the same call goes into it.
            if (backupRun == null) {
                backupRun = plugin.getDataFolder().toPath().resolve("config-backups")
                        .resolve(Long.toString(Instant.now().toEpochMilli()));
                Files.createDirectories(backupRun);
            }
            // The copy is taken before any change, so the backup holds the file exactly as the
            // user left it.
            Files.copy(path, backupRun.resolve(name), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            // Renames must run before the merge; otherwise the merge would fill the new key with
            // its bundled default, and moveIfMissing would then drop the user's old value.
            applyRenames(name, actual, disk);
            mergeMissing(disk, bundled(plugin, name));
            // This is set after the merge, so a config-version taken from the bundled file cannot
            // override the expected number.
            disk.set("config-version", expected);
            AtomicYaml.save(disk, path);
            plugin.getLogger().info("Migrated " + name + " from schema " + actual + " to " + expected
                    + "; backup: " + backupRun.getFileName() + ".");
        }
    }

    /**
     * Each rename set applies only to its own file and only when that file's schema is below 2.
     */
    private static void applyRenames(String name, int actualVersion, YamlConfiguration yaml) {
        if (name.equals("config.yml") && actualVersion < 2) {
            moveIfMissing(yaml, "editor.center-height-offset", "geometry.player-reference-height-offset");
        }
        if (name.equals("integrations.yml") && actualVersion < 2) {
            moveIfMissing(yaml, "luckperms.use-prefix", "player-display.use-prefix");
            moveIfMissing(yaml, "luckperms.use-suffix", "player-display.use-suffix");
        }
        if (name.equals("gui.yml") && actualVersion < 2) {
            moveIfMissing(yaml, "settings.primary-shadow-slot", "settings.primary-ghost-slot");
            moveIfMissing(yaml, "settings.secondary-shadow-slot", "settings.secondary-ghost-slot");
        }
        if (name.equals("messages.yml") && actualVersion < 2) {
            moveIfMissing(yaml, "race.shadow-not-saved", "race.ghost-not-saved");
            moveIfMissing(yaml, "race.shadow-unavailable", "race.ghost-unavailable");
            moveIfMissing(yaml, "race.shadow-selected", "race.ghost-selected");
        }
    }

    /**
     * The old key is always removed. If both keys exist, say old=true and new=false, the result is
     * new=false and the old value is discarded.
     */
    private static void moveIfMissing(YamlConfiguration yaml, String oldPath, String newPath) {
        if (!yaml.contains(newPath) && yaml.contains(oldPath)) {
            yaml.set(newPath, yaml.get(oldPath));
        }
        yaml.set(oldPath, null);
    }

    /**
     * Only keys missing from target are added, recursing into nested sections, so every existing
     * user value is kept.
     */
    private static void mergeMissing(ConfigurationSection target, ConfigurationSection defaults) {
        for (String key : defaults.getKeys(false)) {
            Object defaultValue = defaults.get(key);
            if (defaultValue instanceof ConfigurationSection defaultSection) {
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                if (targetSection == null) {
                    // A plain user value where a section is expected is left untouched.
                    if (target.contains(key)) {
                        continue;
                    }
                    targetSection = target.createSection(key);
                }
                mergeMissing(targetSection, defaultSection);
            } else if (!target.contains(key)) {
                target.set(key, defaultValue);
            }
        }
    }

    private static YamlConfiguration load(Path path) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(path.toFile());
            return yaml;
        } catch (InvalidConfigurationException exception) {
            // The parser error is kept as the cause so the exact YAML problem still reaches the
            // log.
            throw new IOException(path.getFileName() + " is invalid YAML", exception);
        }
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String name) throws IOException {
        // try-with-resources closes the resource stream even when parsing fails.
        try (InputStream stream = plugin.getResource(name)) {
            if (stream == null) {
                throw new IOException("Missing bundled resource: " + name);
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
    }
}
