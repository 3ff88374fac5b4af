/*
 * Loads config.yml into an immutable Snapshot of race, ring, boost-portal, rendering, guidance,
 * presentation, leaderboard and ghost settings, and holds the snapshot that is in force.
 * loadCandidate reads every key in a fixed order through typed helpers and builds a Snapshot
 * without touching the held one; commit installs it, so a failed reload leaves the previous
 * settings active. The helpers follow two policies. Numeric, boolean and gameplay enum keys throw
 * an IOException naming the key, which aborts the whole load at the first bad value. Appearance
 * keys such as materials, particles and profile text log a warning and use their default. Two
 * ordering checks run after both ends of a pair have been read.
 */
package com.quanetra.elysky.config;

import com.quanetra.elysky.model.RingSize;
import com.quanetra.elysky.model.RingStyle;
import com.quanetra.elysky.model.RocketPolicy;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerTextures;

public final class ElytraConfigService {
    /**
     * Kept for its logger, which the fail-open helpers warn through.
     */
    private final JavaPlugin plugin;
    private final File file;
    private Snapshot current;

    public ElytraConfigService(JavaPlugin plugin) throws IOException {
        this.plugin = plugin;
        file = new File(plugin.getDataFolder(), "config.yml");
        // Construction loads and installs in one step, so an invalid file makes the constructor
        // throw.
        current = loadCandidate();
    }

    public Snapshot current() { return current; }

    public Snapshot loadCandidate() throws IOException {
        YamlConfiguration cfg = new YamlConfiguration();
        // Parses directly rather than through ConfigFile.load, but with the same message shape. A
        // missing or unreadable file surfaces as the IOException thrown by load.
        try { cfg.load(file); } catch (InvalidConfigurationException exception) {
            throw new IOException("config.yml is not valid YAML: " + exception.getMessage(), exception);
        }
        // Invalid race values abort the reload.
        int teleportFreezeTicks = integer(cfg, "race.teleport-freeze-ticks", 10, 0, 200);
        int countdownSeconds = integer(cfg, "race.countdown-seconds", 3, 0, 30);
        double missedRingRecoverySeconds = decimal(cfg, "race.missed-ring-recovery-seconds", 8.0, 1.0, 120.0);
        double noRingAbandonSeconds = decimal(cfg, "race.no-ring-abandon-seconds", 30.0, 5.0, 1_800.0);
        boolean requireGlidingAtRings = bool(cfg, "race.require-gliding-at-rings", true);
        // The floor of 1 means any interval taken from this value is at least one tick.
        int recordEveryTicks = integer(cfg, "race.record-every-ticks", 1, 1, 20);
        boolean preventFallDamage = bool(cfg, "race.damage-protection.fall", true);
        boolean preventCollisionDamage = bool(cfg, "race.damage-protection.elytra-collision", true);
        // strictString rejects a non-string mode, such as a bare number, before rocketPolicy sees
        // it. A string is trimmed and upper-cased, so lower-case names are accepted.
        RocketPolicy rocketPolicy = rocketPolicy(strictString(cfg, "race.rockets.mode", "ALLOW"));
        // The limit is read and bounded whatever mode is chosen.
        int rocketLimit = integer(cfg, "race.rockets.limit", 3, 0, 64);
        double playerReferenceHeightOffset = decimal(cfg, "geometry.player-reference-height-offset", 0.9, -4.0, 8.0);
        int editorMaxUndoSteps = integer(cfg, "editor.max-undo-steps", 30, 1, 250);

        // Holds one style per RingSize constant, each with its own default colour and diameter,
        // read from rings.<configKey>.material and .diameter.
        EnumMap<RingSize, RingStyle> styles = new EnumMap<>(RingSize.class);
        for (RingSize size : RingSize.values()) {
            String base = "rings." + size.configKey();
            // A switch expression over an enum with no default must name every constant, so adding
            // a RingSize makes these two switches fail to compile until its defaults are given.
            Material defaultMaterial = switch (size) {
                case HUGE -> Material.LIME_CONCRETE;
                case LARGE -> Material.GREEN_CONCRETE;
                case MEDIUM -> Material.YELLOW_CONCRETE;
                case SMALL -> Material.ORANGE_CONCRETE;
                case TINY -> Material.RED_CONCRETE;
            };
            double defaultDiameter = switch (size) {
                case HUGE -> 11.0;
                case LARGE -> 9.0;
                case MEDIUM -> 7.0;
                case SMALL -> 5.0;
                case TINY -> 3.0;
            };
            // A bad material only warns and keeps the default, but a diameter outside 1.5 to 64
            // aborts the load.
            styles.put(size, new RingStyle(
                    blockMaterial(cfg, base + ".material", defaultMaterial),
                    decimal(cfg, base + ".diameter", defaultDiameter, 1.5, 64.0)));
        }

        Material finishMaterial = blockMaterial(cfg, "rings.finish.material", Material.WHITE_CONCRETE);
        // A missing key means LARGE. A non-string value, or a name outside the five sizes, throws.
        RingSize finishDefaultSize = ringSize(strictString(cfg, "rings.finish.default-size", RingSize.LARGE.name()), "rings.finish.default-size");
        Material boostPortalMaterial = blockMaterial(cfg, "boost-portals.material", Material.LIGHT_BLUE_CONCRETE);
        double boostDefaultStrength = decimal(cfg, "boost-portals.default-strength", 1.35, 1.0, 4.0);
        double boostStrengthStep = decimal(cfg, "boost-portals.editor-strength-step", 0.1, 0.01, 1.0);
        // Each speed is bounded on its own, and the check below also requires the minimum not to
        // exceed the maximum; equal values such as 4.0 and 4.0 pass.
        double boostMinimumSpeed = decimal(cfg, "boost-portals.minimum-speed-blocks-per-tick",
                1.25, 0.1, 8.0);
        double boostMaximumSpeed = decimal(cfg, "boost-portals.maximum-speed-blocks-per-tick",
                4.0, 0.1, 12.0);
        // Runs after both reads, so an out-of-range maximum is reported before this ordering
        // error. With a minimum of 5.0 and a maximum of 4.0, the load fails and names the minimum
        // key.
        if (boostMinimumSpeed > boostMaximumSpeed) {
            throw invalid(
                    "boost-portals.minimum-speed-blocks-per-tick",
                    "must not exceed boost-portals.maximum-speed-blocks-per-tick");
        }

        int raceVisibleRingCount = integer(cfg, "rendering.race-visible-ring-count", 3, 1, 12);
        double ringBlockSpacing = decimal(cfg, "rendering.ring-block-spacing", 0.85, 0.25, 8.0);
        // Particles fail open. A non-string value is replaced by the default name inside
        // presentationString, and an unknown name is replaced by the default particle inside
        // particle; either way one warning is logged.
        Particle editorTrailParticle = particle(presentationString(cfg, "rendering.editor-trail-particle", "END_ROD"), "rendering.editor-trail-particle", Particle.END_ROD);
        Particle raceTrailParticle = particle(presentationString(cfg, "rendering.race-trail-particle", "END_ROD"), "rendering.race-trail-particle", Particle.END_ROD);
        Particle missedTrailParticle = particle(presentationString(cfg, "rendering.missed-trail-particle", "ELECTRIC_SPARK"), "rendering.missed-trail-particle", Particle.ELECTRIC_SPARK);
        int trailRenderEveryTicks = integer(cfg, "rendering.trail-render-every-ticks", 2, 1, 100);
        double trailViewDistanceBlocks = decimal(cfg, "rendering.trail-view-distance-blocks", 96.0, 16.0, 512.0);
        double trailParticleSpacingBlocks = decimal(cfg, "rendering.trail-particle-spacing-blocks", 2.0, 0.25, 16.0);
        // All four levels are bounded to 0 to 15. The defaults fall 15, 10, 6 from current to
        // second-next, and the editor gets 15.
        int brightnessCurrent = integer(cfg, "rendering.brightness.current", 15, 0, 15);
        int brightnessNext = integer(cfg, "rendering.brightness.next", 10, 0, 15);
        int brightnessSecondNext = integer(cfg, "rendering.brightness.second-next", 6, 0, 15);
        int brightnessEditor = integer(cfg, "rendering.brightness.editor", 15, 0, 15);
        double obstacleClearanceBlocks = decimal(cfg, "guidance.obstacle-clearance-blocks", 2.5, 0.5, 16.0);
        double searchCellSizeBlocks = decimal(cfg, "guidance.search-cell-size-blocks", 3.0, 1.0, 16.0);
        double searchMarginBlocks = decimal(cfg, "guidance.search-margin-blocks", 21.0, 3.0, 128.0);
        // Accepts 100 to 250,000. A YAML value written as 6500.0 passes because it equals its int
        // value, while 6500.5 fails.
        int maxSearchNodes = integer(cfg, "guidance.max-search-nodes", 6_500, 100, 250_000);
        double sampleSpacingBlocks = decimal(cfg, "guidance.sample-spacing-blocks", 1.5, 0.5, 16.0);
        // The factor, minimum and maximum are bounded independently, and the pair is then ordered
        // by the check below.
        double curveControlDistanceFactor = decimal(cfg, "guidance.curve-control-distance-factor", 0.32, 0.0, 2.0);
        double curveControlDistanceMin = decimal(cfg, "guidance.curve-control-distance-min", 4.0, 0.0, 128.0);
        double curveControlDistanceMax = decimal(cfg, "guidance.curve-control-distance-max", 30.0, 0.0, 256.0);
        // An equal minimum and maximum pass; a minimum of 40 with the default maximum of 30 aborts
        // the load.
        if (curveControlDistanceMin > curveControlDistanceMax) {
            throw invalid("guidance.curve-control-distance-min", "must not exceed guidance.curve-control-distance-max");
        }
        int titleFadeInMillis = integer(cfg, "presentation.titles.fade-in-millis", 100, 0, 10_000);
        int titleStayMillis = integer(cfg, "presentation.titles.stay-millis", 700, 0, 30_000);
        int titleFadeOutMillis = integer(cfg, "presentation.titles.fade-out-millis", 100, 0, 10_000);
        int leaderboardDisplaySize = integer(cfg, "leaderboard.display-size", 100, 1, 10_000);
        int leaderboardGhostTrajectories = integer(cfg, "leaderboard.ghost-trajectories", 10, 1, 250);
        // Zero is allowed here, unlike the other counts nearby.
        int replayCacheEntries = integer(cfg, "performance.replay-cache-entries", 128, 0, 2_048);
        boolean ghostsEnabled = bool(cfg, "ghosts.enabled", true);
        boolean personalGlowing = bool(cfg, "ghosts.personal-glowing", true);
        boolean serverGlowing = bool(cfg, "ghosts.server-glowing", true);
        // A non-string name falls back to the default with a warning, but a string that is blank
        // or longer than 16 characters after trimming aborts the load.
        String serverProfileName = profileName(presentationString(cfg, "ghosts.server-record.profile-name", "Herobrine"));
        // The empty default means no skin URL; any non-empty value must pass the https and host
        // checks in skinUrl.
        String serverSkinUrl = skinUrl(presentationString(cfg, "ghosts.server-record.skin-url", ""));
        PlayerTextures.SkinModel serverSkinModel = skinModel(presentationString(cfg, "ghosts.server-record.skin-model", "CLASSIC"));

        // Positional arguments must follow the record's component order exactly. The compiler
        // catches a wrong count or type, but not two swapped values of the same type, such as two
        // doubles. ringStyles goes through Map.copyOf, so the snapshot holds an unmodifiable map
        // rather than the EnumMap built above.
        return new Snapshot(
                teleportFreezeTicks,
                countdownSeconds,
                missedRingRecoverySeconds,
                noRingAbandonSeconds,
                requireGlidingAtRings,
                recordEveryTicks,
                preventFallDamage,
                preventCollisionDamage,
                rocketPolicy,
                rocketLimit,
                playerReferenceHeightOffset,
                editorMaxUndoSteps,
                Map.copyOf(styles),
                finishMaterial,
                finishDefaultSize,
                boostPortalMaterial,
                boostDefaultStrength,
                boostStrengthStep,
                boostMinimumSpeed,
                boostMaximumSpeed,
                raceVisibleRingCount,
                ringBlockSpacing,
                editorTrailParticle,
                raceTrailParticle,
                missedTrailParticle,
                trailRenderEveryTicks,
                trailViewDistanceBlocks,
                trailParticleSpacingBlocks,
                brightnessCurrent,
                brightnessNext,
                brightnessSecondNext,
                brightnessEditor,
                obstacleClearanceBlocks,
                searchCellSizeBlocks,
                searchMarginBlocks,
                maxSearchNodes,
                sampleSpacingBlocks,
                curveControlDistanceFactor,
                curveControlDistanceMin,
                curveControlDistanceMax,
                titleFadeInMillis,
                titleStayMillis,
                titleFadeOutMillis,
                leaderboardDisplaySize,
                leaderboardGhostTrajectories,
                replayCacheEntries,
                ghostsEnabled,
                personalGlowing,
                serverGlowing,
                serverProfileName,
                serverSkinUrl,
                serverSkinModel);
    }

    /**
     * Installs the candidate without further validation; all checks happen in loadCandidate.
     */
    public void commit(Snapshot candidate) { current = candidate; }

    private boolean bool(YamlConfiguration cfg, String path, boolean fallback) throws IOException {
        // Only a real YAML boolean is accepted; a quoted 'true' is a String and throws.
        Object raw = cfg.get(path);
        if (raw == null) return fallback;
        if (raw instanceof Boolean value) return value;
        throw invalid(path, "must be true or false");
    }

    private int integer(YamlConfiguration cfg, String path, int fallback, int min, int max) throws IOException {
        Object raw = cfg.get(path);
        if (raw == null) return fallback;
        // A quoted number is a String here and fails, as do lists and maps.
        if (!(raw instanceof Number number)) {
            throw invalid(path, "must be a whole number between " + min + " and " + max);
        }
        double value = number.doubleValue();
        int intValue = number.intValue();
        // Comparing the double with its int conversion rejects fractions and values beyond int
        // range. 2.5 gives intValue 2 and fails, and 3,000,000,000 wraps to a different int and
        // fails before the bounds are even tested.
        if (!Double.isFinite(value) || value != intValue || intValue < min || intValue > max) {
            throw invalid(path, "must be a whole number between " + min + " and " + max);
        }
        return intValue;
    }

    private double decimal(YamlConfiguration cfg, String path, double fallback, double min, double max) throws IOException {
        Object raw = cfg.get(path);
        if (raw == null) return fallback;
        if (!(raw instanceof Number number)) {
            throw invalid(path, "must be a number between " + min + " and " + max);
        }
        double value = number.doubleValue();
        // Whole numbers are accepted as decimals. The finiteness test is needed because a NaN
        // would otherwise pass both comparisons, which are false for NaN.
        if (!Double.isFinite(value) || value < min || value > max) {
            throw invalid(path, "must be a number between " + min + " and " + max);
        }
        return value;
    }

    private Material blockMaterial(YamlConfiguration cfg, String path, Material fallback) {
        // presentationString already turns non-string values into the fallback name, so only an
        // unknown or unsuitable name reaches the warning below.
        String text = presentationString(cfg, path, fallback.name());
        Material value = text == null ? null : Material.matchMaterial(text);
        // Items that are not blocks, and air variants, are rejected the same way as unknown names;
        // for example, DIAMOND_SWORD warns and keeps the default.
        if (value == null || !value.isBlock() || value.isAir()) {
            plugin.getLogger().warning("Invalid block material at config.yml:" + path + " ('" + text + "'); using " + fallback + ".");
            return fallback;
        }
        return value;
    }

    private Particle particle(String text, String path, Particle fallback) {
        try {
            // The text is upper-cased but not trimmed, so surrounding spaces make the name unknown
            // and trigger the fallback.
            return Particle.valueOf(text == null ? fallback.name() : text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Invalid particle at config.yml:" + path + " ('" + text + "'); using " + fallback + ".");
            return fallback;
        }
    }

    private RingSize ringSize(String text, String path) throws IOException {
        try {
            // Trims and upper-cases before matching, so ' tiny ' resolves to TINY.
            return RingSize.valueOf(text == null ? RingSize.LARGE.name() : text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid(path, "must be one of HUGE, LARGE, MEDIUM, SMALL, TINY");
        }
    }

    private String profileName(String text) throws IOException {
        String value = text == null ? "Herobrine" : text.trim();
        // Length is counted after trimming: 16 characters pass and 17 fail.
        if (value.isBlank() || value.length() > 16) {
            throw invalid("ghosts.server-record.profile-name", "must contain 1 to 16 characters");
        }
        return value;
    }

    /**
     * A syntax error in URI.create surfaces as IllegalArgumentException, and an unknown scheme in
     * toURL as MalformedURLException; both get the message below. The IOException catch
     * lets the specific https and host messages thrown inside the try pass through unchanged;
     * without it, the general catch would replace them.
     */
    private String skinUrl(String text) throws IOException {
        String value = text == null ? "" : text.trim();
        // A blank or absent value means no custom skin and skips every URL check.
        if (value.isEmpty()) return "";
        try {
            URL url = URI.create(value).toURL();
            // Scheme and host are compared case-insensitively, so HTTPS and an upper-cased host
            // still pass.
            if (!"https".equalsIgnoreCase(url.getProtocol())) {
                throw invalid("ghosts.server-record.skin-url", "must use https");
            }
            if (!"textures.minecraft.net".equalsIgnoreCase(url.getHost())) {
                throw invalid("ghosts.server-record.skin-url", "must use textures.minecraft.net");
            }
            return value;
        } catch (IllegalArgumentException | MalformedURLException exception) {
            throw invalid("ghosts.server-record.skin-url", "must be a valid textures.minecraft.net URL");
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw invalid("ghosts.server-record.skin-url", "must be a valid textures.minecraft.net URL");
        }
    }

    private PlayerTextures.SkinModel skinModel(String text) throws IOException {
        try {
            // Matches the platform's SkinModel names after trimming and upper-casing; the error
            // text lists CLASSIC or SLIM.
            return PlayerTextures.SkinModel.valueOf(text == null ? "CLASSIC" : text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid("ghosts.server-record.skin-model", "must be CLASSIC or SLIM");
        }
    }

    private RocketPolicy rocketPolicy(String text) throws IOException {
        try {
            // Unlike appearance values, an unknown policy name aborts the load instead of falling
            // back.
            return RocketPolicy.valueOf(text == null ? "ALLOW"
                    : text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw invalid("race.rockets.mode", "must be ALLOW, DISABLE, or LIMIT");
        }
    }

    /**
     * Strict strings preserve the type of YAML input instead of converting an
     * accidentally numeric or boolean value into a misleading enum error.
     */
    private String strictString(YamlConfiguration cfg, String path, String fallback) throws IOException {
        Object raw = cfg.get(path);
        if (raw == null) return fallback;
        if (raw instanceof String value) return value;
        throw invalid(path, "must be a string");
    }

    /**
     * Appearance text fails open after a warning. Non-string values such as
     * numbers, lists or maps fall back to the default the same way.
     */
    private String presentationString(YamlConfiguration cfg, String path, String fallback) {
        Object raw = cfg.get(path);
        if (raw == null) return fallback;
        if (raw instanceof String value) return value;
        plugin.getLogger().warning("Invalid text value at config.yml:" + path + "; using '" + fallback + "'.");
        return fallback;
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the compiler sees each
     * branch end. Messages read 'config.yml:<path> <reason>'.
     */
    private static IOException invalid(String path, String reason) {
        return new IOException("config.yml:" + path + " " + reason);
    }

    /**
     * An immutable view of one successful load. Its components hold values already range-checked
     * by loadCandidate, and ringStyles has an entry for every RingSize.
     */
    public record Snapshot(
            int teleportFreezeTicks,
            int countdownSeconds,
            double missedRingRecoverySeconds,
            double noRingAbandonSeconds,
            boolean requireGlidingAtRings,
            int recordEveryTicks,
            boolean preventFallDamage,
            boolean preventCollisionDamage,
            RocketPolicy rocketPolicy,
            int rocketLimit,
            double playerReferenceHeightOffset,
            int editorMaxUndoSteps,
            Map<RingSize, RingStyle> ringStyles,
            Material finishMaterial,
            RingSize finishDefaultSize,
            Material boostPortalMaterial,
            double boostDefaultStrength,
            double boostStrengthStep,
            double boostMinimumSpeed,
            double boostMaximumSpeed,
            int raceVisibleRingCount,
            double ringBlockSpacing,
            Particle editorTrailParticle,
            Particle raceTrailParticle,
            Particle missedTrailParticle,
            int trailRenderEveryTicks,
            double trailViewDistanceBlocks,
            double trailParticleSpacingBlocks,
            int brightnessCurrent,
            int brightnessNext,
            int brightnessSecondNext,
            int brightnessEditor,
            double obstacleClearanceBlocks,
            double searchCellSizeBlocks,
            double searchMarginBlocks,
            int maxSearchNodes,
            double sampleSpacingBlocks,
            double curveControlDistanceFactor,
            double curveControlDistanceMin,
            double curveControlDistanceMax,
            int titleFadeInMillis,
            int titleStayMillis,
            int titleFadeOutMillis,
            int leaderboardDisplaySize,
            int leaderboardGhostTrajectories,
            int replayCacheEntries,
            boolean ghostsEnabled,
            boolean personalGlowing,
            boolean serverGlowing,
            String serverProfileName,
            String serverSkinUrl,
            PlayerTextures.SkinModel serverSkinModel
    ) {
    }
}
