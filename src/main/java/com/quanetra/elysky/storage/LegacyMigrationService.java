package com.quanetra.elysky.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.plugin.java.JavaPlugin;

/** Carries data over from the legacy Ely-sky data folder into a data folder that has none yet. */
public final class LegacyMigrationService {
    private static final String LEGACY_FOLDER = "Ely-sky";

    private LegacyMigrationService() {
    }

    public record MigrationResult(boolean migrated, String detail) {}

    /**
     * Runs only while the data folder has no config.yml. Files are copied with their relative
     * paths, existing files are never replaced, and the legacy folder is left untouched.
     */
    public static MigrationResult migrateIfNeeded(JavaPlugin plugin) throws IOException {
        Path folder = plugin.getDataFolder().toPath();
        Path legacy = folder.resolveSibling(LEGACY_FOLDER);
        if (Files.exists(folder.resolve("config.yml")) || !Files.isDirectory(legacy)) {
            return new MigrationResult(false, "");
        }
        List<Path> files;
        try (Stream<Path> stream = Files.walk(legacy)) {
            files = stream.filter(Files::isRegularFile).sorted().toList();
        }
        int copied = 0;
        for (Path source : files) {
            Path target = folder.resolve(legacy.relativize(source).toString());
            if (Files.exists(target)) {
                continue;
            }
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
            copied++;
        }
        return new MigrationResult(true, "Migrated " + copied + " file(s) from legacy data folder " + LEGACY_FOLDER + ".");
    }
}
