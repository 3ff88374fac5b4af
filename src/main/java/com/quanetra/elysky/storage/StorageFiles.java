package com.quanetra.elysky.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** File handling shared by the replay, leaderboard and reward-ledger storages. */
final class StorageFiles {
    private StorageFiles() {
    }

    /** Loads the file strictly; its data-version must be a whole number in 1..current. */
    static YamlConfiguration readVersioned(Path path, int current) throws IOException, InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(path.toFile());
        Object version = yaml.get("data-version");
        long value = version == null ? Long.MIN_VALUE : exactLong(version, "data-version");
        if (value < 1 || value > current) throw new IOException("unsupported data-version " + version);
        return yaml;
    }

    /** Only YAML numbers with a whole value pass: 2.0 gives 2, while 2.5 and "2" are rejected. */
    static long exactLong(Object raw, String key) throws IOException {
        if (!(raw instanceof Number number)) throw new IOException(key + " must be an integer");
        double decimal = number.doubleValue();
        long value = number.longValue();
        if (!Double.isFinite(decimal) || decimal != value) throw new IOException(key + " must be an integer");
        return value;
    }

    /** Copies every regular file below source to archiveFolder/<millis>-<name>/. A missing source archives nothing. */
    static void archiveTree(Path source, Path archiveFolder) throws IOException {
        if (!Files.isDirectory(source)) return;
        Path target = archiveFolder.resolve(Instant.now().toEpochMilli() + "-" + source.getFileName());
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path path : stream.filter(Files::isRegularFile).toList()) {
                Path archived = target.resolve(source.relativize(path).toString());
                Files.createDirectories(archived.getParent());
                Files.copy(path, archived, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /** Deletes files before their folders. A missing root is left alone. */
    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> stream = Files.walk(root)) {
            for (Path path : stream.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }
}
