/*
 * Replays recorded flights as up to two gliding mannequins that only one viewer can see. start
 * spawns one entity per ghost at the ghost's first sample and keeps them in a map keyed by the
 * viewer's UUID. The caller then drives tick with the elapsed race time, and each playback
 * interpolates between the samples around that time and teleports its mannequin. A pair leaves the
 * map once both halves have finished, while clear and clearAll despawn the entities early. Each
 * ghost's skin comes from the viewer, an online or cached rival, or a configured server profile.
 */
package com.quanetra.elysky.service;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.FlightRecord;
import com.quanetra.elysky.model.FlightSample;
import com.quanetra.elysky.model.GhostSelectionType;
import com.quanetra.elysky.model.PlayerSkin;
import com.quanetra.elysky.model.RaceGhost;
import com.quanetra.elysky.storage.PlayerStorage;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Mannequin;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerTextures;

public final class GhostService {
    private final JavaPlugin plugin;
    private final ElytraConfigService config;
    private final PlayerStorage players;
    /**
     * Holds at most one pair per viewer; start clears any existing pair before adding a new one.
     */
    private final Map<UUID, GhostPair> active = new HashMap<>();

    public GhostService(JavaPlugin plugin, ElytraConfigService config, PlayerStorage players) {
        this.plugin = plugin;
        this.config = config;
        this.players = players;
    }

    public void start(Player viewer, RaceGhost primary, RaceGhost secondary) {
        // clear runs before the enabled check, so ghosts left from an earlier run still vanish
        // after ghosts are switched off.
        clear(viewer);
        if (!config.current().ghostsEnabled()) return;
        GhostPlayback first = spawn(viewer, primary);
        GhostPlayback second = spawn(viewer, secondary);
        // The pair is stored if at least one ghost spawned; a null half is skipped by tick and
        // clear.
        if (first != null || second != null) {
            active.put(viewer.getUniqueId(), new GhostPair(first, second));
        }
    }

    /**
     * elapsedMillis is compared directly with each sample's millis and with the record's
     * totalMillis, so it must use the same time base as the recording.
     */
    public void tick(Player viewer, long elapsedMillis) {
        GhostPair pair = active.get(viewer.getUniqueId());
        if (pair == null) return;
        if (pair.primary() != null) pair.primary().tick(elapsedMillis);
        if (pair.secondary() != null) pair.secondary().tick(elapsedMillis);
        boolean primaryFinished = pair.primary() == null || pair.primary().finished();
        boolean secondaryFinished = pair.secondary() == null || pair.secondary().finished();
        // No remove call is needed here, because a playback is finished only after its entity was
        // removed or found invalid.
        if (primaryFinished && secondaryFinished) active.remove(viewer.getUniqueId());
    }

    public void clear(Player viewer) {
        GhostPair pair = active.remove(viewer.getUniqueId());
        if (pair == null) return;
        if (pair.primary() != null) pair.primary().remove();
        if (pair.secondary() != null) pair.secondary().remove();
    }

    public void clearAll() {
        for (GhostPair pair : active.values()) {
            if (pair.primary() != null) pair.primary().remove();
            if (pair.secondary() != null) pair.secondary().remove();
        }
        active.clear();
    }

    private GhostPlayback spawn(Player viewer, RaceGhost ghost) {
        // Returns null for a missing ghost, a missing record or a record with no samples; start
        // treats that half as absent.
        if (ghost == null || ghost.record() == null || ghost.record().samples().isEmpty()) return null;
        var first = ghost.record().samples().getFirst();
        Location location = new Location(viewer.getWorld(), first.x(), first.y(), first.z(), first.yaw(), first.pitch());
        PlayerProfile profile = profile(viewer, ghost);
        boolean glowing = ghost.type() == GhostSelectionType.SERVER_RECORD
                ? config.current().serverGlowing()
                : config.current().personalGlowing();

        // The consumer configures the mannequin before it enters the world. It is hidden by
        // default and not saved with the world, and showEntity below reveals it to the viewer
        // alone.
        Mannequin mannequin = viewer.getWorld().spawn(location, Mannequin.class, entity -> {
            entity.setProfile(ResolvableProfile.resolvableProfile(profile));
            entity.setVisibleByDefault(false);
            entity.setPersistent(false);
            entity.setGravity(false);
            entity.setNoPhysics(true);
            entity.setInvulnerable(true);
            entity.setSilent(true);
            entity.setCollidable(false);
            entity.setImmovable(true);
            entity.setGlowing(glowing);
            entity.setCustomNameVisible(false);
            entity.customName(null);
            entity.setDescription(null);
            entity.getEquipment().setChestplate(new ItemStack(Material.ELYTRA));
            // The fall-flying pose is applied only if mannequins accept it, while setGliding is
            // called either way.
            if (Mannequin.validPoses().contains(Pose.FALL_FLYING)) {
                entity.setPose(Pose.FALL_FLYING, true);
            }
            entity.setGliding(true);
        });
        viewer.showEntity(plugin, mannequin);
        return new GhostPlayback(mannequin, ghost.record());
    }

    /**
     * Checks run in this order: a personal best uses the viewer's own profile, and a server record
     * without a player id uses the server profile. Any ghost with a player id uses that player's
     * live profile if they are online; otherwise a new profile is built with that UUID, a cleaned
     * name and any cached skin. Everything else falls back to the server profile.
     */
    private PlayerProfile profile(Player viewer, RaceGhost ghost) {
        if (ghost.type() == GhostSelectionType.PERSONAL_BEST) return viewer.getPlayerProfile();
        if (ghost.type() == GhostSelectionType.SERVER_RECORD && ghost.playerId() == null) return serverProfile();
        if (ghost.playerId() != null) {
            Player online = Bukkit.getPlayer(ghost.playerId());
            if (online != null) return online.getPlayerProfile();
            String name = ghost.playerName() == null || ghost.playerName().isBlank()
                    ? "Rival" : truncateName(ghost.playerName());
            PlayerProfile created = Bukkit.createProfileExact(ghost.playerId(), name);
            players.skin(ghost.playerId()).ifPresent(skin -> applySkin(created, skin));
            return created;
        }
        return serverProfile();
    }

    /**
     * Any failure, such as a malformed URL or a model name that matches no SkinModel constant, is
     * logged. setTextures is reached only after every step succeeds, so the profile keeps its
     * earlier textures.
     */
    private void applySkin(PlayerProfile profile, PlayerSkin skin) {
        try {
            URL url = URI.create(skin.url()).toURL();
            PlayerTextures textures = profile.getTextures();
            PlayerTextures.SkinModel model = PlayerTextures.SkinModel.valueOf(skin.model());
            textures.setSkin(url, model);
            profile.setTextures(textures);
        } catch (Exception exception) {
            plugin.getLogger().warning("Could not apply cached player skin: " + exception.getMessage());
        }
    }

    private PlayerProfile serverProfile() {
        String name = config.current().serverProfileName();
        // A name-based UUID built from a fixed string gives the server ghost the same UUID on
        // every call.
        UUID uuid = UUID.nameUUIDFromBytes("ElySky:ServerRecordGhost".getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = Bukkit.createProfileExact(uuid, name);
        String skinUrl = config.current().serverSkinUrl();
        // A blank URL skips texturing, leaving the profile with no skin set.
        if (!skinUrl.isBlank()) {
            try {
                URL url = URI.create(skinUrl).toURL();
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(url, config.current().serverSkinModel());
                profile.setTextures(textures);
            } catch (Exception exception) {
                plugin.getLogger().warning("Could not apply server record ghost skin: " + exception.getMessage());
            }
        }
        return profile;
    }

    /**
     * Removes every character except ASCII letters, digits and underscore, falls back to "Rival"
     * if nothing is left, and cuts the result to 16 characters; "Sky Rider!" becomes "SkyRider".
     */
    private static String truncateName(String value) {
        String clean = value.replaceAll("[^A-Za-z0-9_]", "");
        if (clean.isBlank()) clean = "Rival";
        return clean.length() > 16 ? clean.substring(0, 16) : clean;
    }

    private record GhostPair(GhostPlayback primary, GhostPlayback secondary) {
    }

    private static final class GhostPlayback {
        private final Mannequin mannequin;
        private final FlightRecord record;
        /**
         * index is the sample last reached and only ever moves forward. If tick is later given a
         * smaller time, the ghost stays at that sample instead of rewinding.
         */
        private int index;
        private boolean finished;

        private GhostPlayback(Mannequin mannequin, FlightRecord record) {
            this.mannequin = mannequin;
            this.record = record;
        }

        private void tick(long elapsed) {
            // A mannequin that is no longer valid is marked finished without being moved, so tick
            // later drops the pair.
            if (finished || !mannequin.isValid()) {
                finished = true;
                return;
            }
            List<FlightSample> samples = record.samples();
            // Once the recorded total is reached, the entity is despawned rather than left at the
            // last sample.
            if (elapsed >= record.totalMillis()) {
                remove();
                return;
            }

            while (index + 1 < samples.size() && samples.get(index + 1).millis() <= elapsed) index++;
            // After the loop, index is the last sample at or before elapsed, or 0 if elapsed comes
            // before every sample; b is the next sample, or a again at the end of the list.
            FlightSample a = samples.get(index);
            FlightSample b = index + 1 < samples.size() ? samples.get(index + 1) : a;
            // The span is kept at 1 ms or more, so equal timestamps or a equal to b cannot divide
            // by zero, and t is clamped to 0..1. Example: with a at 1000 ms, b at 1050 ms and
            // elapsed 1020, t = 20 / 50 = 0.4, so x lies 40% of the way from a.x to b.x.
            double span = Math.max(1.0, b.millis() - a.millis());
            double t = Math.max(0.0, Math.min(1.0, (elapsed - a.millis()) / span));
            double x = a.x() + (b.x() - a.x()) * t;
            double y = a.y() + (b.y() - a.y()) * t;
            double z = a.z() + (b.z() - a.z()) * t;
            // Yaw goes through lerpAngle so it turns the short way around the circle, while pitch
            // is blended linearly.
            float yaw = lerpAngle(a.yaw(), b.yaw(), (float) t);
            float pitch = (float) (a.pitch() + (b.pitch() - a.pitch()) * t);

            mannequin.teleport(new Location(mannequin.getWorld(), x, y, z, yaw, pitch));
            mannequin.setRotation(yaw, pitch);
            mannequin.setBodyYaw(yaw);
            mannequin.setGliding(true);
        }

        private void remove() {
            // Can be called more than once; only a still-valid entity is removed, and the playback
            // is marked finished either way.
            if (mannequin.isValid()) mannequin.remove();
            finished = true;
        }

        private boolean finished() {
            return finished;
        }

        // Interpolates between two yaw angles along the shorter way around the circle.
        private static float lerpAngle(float a, float b, float t) {
            // Example: a = 350 and b = 10 give (200 % 360) - 180 = 20, so t = 0.5 returns 360
            // instead of swinging back through 180. The result is not wrapped back into any fixed
            // range.
            float delta = ((b - a + 540.0f) % 360.0f) - 180.0f;
            return a + delta * t;
        }
    }
}
