package com.quanetra.elysky.storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

/** Copies the bundled default files into the data folder without replacing existing ones. */
public final class ResourceBootstrap {
    private ResourceBootstrap() {
    }

    public static void ensure(JavaPlugin plugin, String... names) throws IOException {
        Path folder = plugin.getDataFolder().toPath();
        Files.createDirectories(folder);
        for (String name : names) {
            Path target = folder.resolve(name);
            // An existing file is kept as it is; ConfigMigrationService upgrades it later.
            if (Files.exists(target)) {
                continue;
            }
            try (InputStream stream = plugin.getResource(name)) {
                if (stream == null) {
                    throw new IOException("Missing bundled resource: " + name);
                }
                Files.copy(stream, target);
            }
        }
    }
}
