/*
 * Shared helpers that turn YAML parse failures and bad enum names into IOExceptions with a
 * readable message, so config services report every load problem through one exception type.
 */
package com.quanetra.elysky.config;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class ConfigFile {
    private ConfigFile() {
    }

    static YamlConfiguration load(File file) throws IOException {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
            return configuration;
        } catch (InvalidConfigurationException exception) {
            throw new IOException(file.getName() + " is not valid YAML: " + exception.getMessage(), exception);
        }
    }

    static <E extends Enum<E>> E enumValue(Class<E> type, String value, String path, String allowed)
            throws IOException {
        try {
            // Trims and upper-cases with Locale.ROOT, so ' competitive ' matches COMPETITIVE. A
            // null value or unknown name becomes an IOException reading 'path must be allowed',
            // for example 'competition.yml:default-mode must be CASUAL or COMPETITIVE'.
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException exception) {
            throw new IOException(path + " must be " + allowed, exception);
        }
    }
}
