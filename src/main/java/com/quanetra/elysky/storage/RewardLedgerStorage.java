package com.quanetra.elysky.storage;

import com.quanetra.elysky.util.AtomicYaml;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Records which reward claims each player has received, in reward-ledger/<player>.yml. A ledger
 * is read on the player's first claim and written before every claim is granted.
 */
public final class RewardLedgerStorage {
    private static final int DATA_VERSION = 1;

    private final JavaPlugin plugin;
    private final Path folder;
    private final Path quarantineFolder;
    private final Map<UUID, Set<String>> claims = new HashMap<>();
    private final Set<UUID> unavailable = new HashSet<>();

    public RewardLedgerStorage(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        this.folder = plugin.getDataFolder().toPath().resolve("reward-ledger");
        this.quarantineFolder = plugin.getDataFolder().toPath().resolve("quarantine").resolve("reward-ledger");
        Files.createDirectories(folder);
        Files.createDirectories(quarantineFolder);
    }

    /**
     * True only when the claim is new for this player and has been written. An already recorded
     * claim, a failed write or an unreadable ledger gives false.
     */
    public boolean claim(UUID playerId, String claimId) {
        // An unreadable ledger stays refused for the life of this storage, so it is never
        // overwritten and no reward is paid twice.
        if (unavailable.contains(playerId)) return false;
        Path path = folder.resolve(playerId + ".yml");
        Set<String> current = claims.get(playerId);
        if (current == null) {
            try {
                current = load(path, playerId);
            } catch (Exception exception) {
                unavailable.add(playerId);
                quarantineCopy(path, "load-failed");
                plugin.getLogger().severe("Ely-sky reward ledger for " + playerId
                        + " is unavailable and will not be overwritten: " + exception.getMessage());
                return false;
            }
            claims.put(playerId, current);
        }
        if (current.contains(claimId)) return false;
        // The claim joins the cached set only after the write, so a failed write leaves it
        // unclaimed.
        Set<String> candidate = new LinkedHashSet<>(current);
        candidate.add(claimId);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("data-version", DATA_VERSION);
        yaml.set("uuid", playerId.toString());
        yaml.set("claims", new ArrayList<>(candidate));
        try {
            AtomicYaml.save(yaml, path);
        } catch (IOException | RuntimeException exception) {
            plugin.getLogger().severe("Could not record Ely-sky reward claim " + claimId + ": "
                    + exception.getMessage());
            return false;
        }
        claims.put(playerId, candidate);
        return true;
    }

    private static Set<String> load(Path path, UUID playerId) throws IOException, InvalidConfigurationException {
        Set<String> result = new LinkedHashSet<>();
        if (!Files.exists(path)) return result;
        YamlConfiguration yaml = StorageFiles.readVersioned(path, DATA_VERSION);
        if (!playerId.toString().equals(yaml.getString("uuid"))) throw new IOException("uuid does not match the file name");
        Object raw = yaml.get("claims");
        if (raw == null) return result;
        if (!(raw instanceof List<?> list)) throw new IOException("claims must be a list");
        for (Object claim : list) {
            if (!(claim instanceof String text)) throw new IOException("claims must hold text");
            result.add(text);
        }
        return result;
    }

    private void quarantineCopy(Path source, String reason) {
        if (!Files.exists(source)) return;
        try {
            Files.createDirectories(quarantineFolder);
            Path target = quarantineFolder.resolve(Instant.now().toEpochMilli() + "-" + reason + "-" + source.getFileName());
            // A copy, so the original stays in place for manual repair.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not create diagnostic copy of Ely-sky reward ledger "
                    + source.getFileName() + ": " + exception.getMessage());
        }
    }
}
