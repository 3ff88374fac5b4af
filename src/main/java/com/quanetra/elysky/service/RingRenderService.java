/*
 * Draws course visuals that only one player sees: rings built from block display entities, text
 * labels and particle guidance trails. Entities are spawned hidden and non-persistent and then
 * shown to that single viewer, while particles go through the viewer's own spawnParticle. Three
 * per-viewer maps hold what is on screen: the editor's static course, a reusable editor preview
 * ring, and the race's upcoming rings. Each refresh removes the viewer's old entities before
 * spawning new ones, the clear methods remove one viewer's entities, and clearAll removes
 * everyone's.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.BoostPortal;
import com.quanetra.elysky.model.CourseRing;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.GuidanceSegment;
import com.quanetra.elysky.model.RingStyle;
import com.quanetra.elysky.util.MessageService;
import com.quanetra.elysky.util.RingMath;
import com.quanetra.elysky.util.Vec3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.java.JavaPlugin;

public final class RingRenderService {

    private final JavaPlugin plugin;
    private final ElytraConfigService config;
    private final RingStyleService styles;
    private final MessageService messages;

    /**
     * Entities from refreshEditor, keyed by viewer UUID and replaced whole on each refresh.
     */
    private final Map<UUID, List<Entity>> editorStatic = new HashMap<>();
    /**
     * One RingBundle per viewer, kept across updates so the preview ring is moved instead of
     * respawned.
     */
    private final Map<UUID, RingBundle> editorPreview = new HashMap<>();
    /**
     * Entities from refreshRaceRings, keyed by viewer UUID.
     */
    private final Map<UUID, List<Entity>> raceEntities = new HashMap<>();

    public RingRenderService(
            JavaPlugin plugin,
            ElytraConfigService config,
            RingStyleService styles,
            MessageService messages
    ) {
        this.plugin = plugin;
        this.config = config;
        this.styles = styles;
        this.messages = messages;
    }

    public void refreshEditor(Player viewer, ElytraCourse course) {
        // Removing the old list first keeps repeated refreshes from stacking duplicate rings; on a
        // first refresh remove returns null, which clearEntities ignores.
        clearEntities(editorStatic.remove(viewer.getUniqueId()));
        List<Entity> entities = new ArrayList<>();

        // The start gets only a label, 1.6 blocks above its position, and no ring.
        if (course.start() != null) {
            entities.add(spawnLabel(
                    viewer,
                    course.start().position().add(new Vec3d(0.0, 1.6, 0.0)),
                    messages.parse("&#A8E6A1&lSTART")
            ));
        }
        // Rings are labelled by 1-based position, so the ring at index 0 shows 1.
        for (int i = 0; i < course.rings().size(); i++) {
            CourseRing ring = course.rings().get(i);
            entities.addAll(spawnRing(
                    viewer,
                    ring,
                    false,
                    brightness("editor", 15),
                    messages.parse("&#FFF8DC&l" + (i + 1))
            ));
        }
        // Boost portals are drawn as rings in the configured boost material and numbered
        // separately from course rings.
        for (int i = 0; i < course.boostPortals().size(); i++) {
            BoostPortal boost = course.boostPortals().get(i);
            entities.addAll(spawnRing(
                    viewer,
                    boost.asRing(),
                    false,
                    brightness("editor", 15),
                    messages.parse("&#A7C7FF&lBOOST " + (i + 1)),
                    config.current().boostPortalMaterial()
            ));
        }
        // Only the finish passes finish as true, which selects the finish material.
        if (course.finish() != null) {
            entities.addAll(spawnRing(
                    viewer,
                    course.finish(),
                    true,
                    brightness("editor", 15),
                    messages.parse("&#FFD36E&lFINISH")
            ));
        }
        editorStatic.put(viewer.getUniqueId(), entities);
    }

    public void updateEditorPreview(Player viewer, CourseRing preview, boolean finish, boolean boost) {
        // The first preview for a viewer creates the bundle; later calls reuse and reposition it.
        RingBundle bundle = editorPreview.computeIfAbsent(viewer.getUniqueId(), ignored -> new RingBundle(viewer));
        bundle.update(preview, finish, boost, brightness("editor", 15));
    }

    public void clearEditorPreview(Player viewer) {
        RingBundle bundle = editorPreview.remove(viewer.getUniqueId());
        if (bundle != null) {
            bundle.remove();
        }
    }

    public void renderEditorTrails(Player viewer, ElytraCourse course) {
        Particle particle = config.current().editorTrailParticle();
        double maxDistance = config.current().trailViewDistanceBlocks();
        // Distances are compared squared to avoid a square root per point; a 48-block view
        // distance gives a limit of 2304.
        double maxSquared = maxDistance * maxDistance;
        int emitted = 0;
        for (GuidanceSegment segment : course.guidance()) {
            List<Vec3d> points = segment.points();
            // Stepping by trailPointStep skips sampled points so particles land about one trail
            // spacing apart.
            for (int i = 0; i < points.size(); i += trailPointStep()) {
                Vec3d point = points.get(i);
                if (point.toLocation(viewer.getWorld()).distanceSquared(viewer.getLocation()) > maxSquared) {
                    continue;
                }
                viewer.spawnParticle(particle, point.x(), point.y(), point.z(), 1, 0.0, 0.0, 0.0, 0.0);
                emitted++;
                // The whole call stops after 900 particles across all segments.
                if (emitted >= 900) {
                    return;
                }
            }
        }
    }

    public void refreshRaceRings(Player viewer, ElytraCourse course, int targetIndex) {
        clearEntities(raceEntities.remove(viewer.getUniqueId()));
        List<Entity> entities = new ArrayList<>();
        int visible = config.current().raceVisibleRingCount();

        // Draws the target ring and the ones after it, up to the visible count, where an index
        // equal to the ring count means the finish. With 5 rings, 3 visible and target 4, offset 0
        // draws ring 4, offset 1 draws the finish, and offset 2 finds no ring and stops.
        for (int offset = 0; offset < visible; offset++) {
            int index = targetIndex + offset;
            CourseRing ring = raceRing(course, index);
            if (ring == null) {
                break;
            }
            boolean finish = index == course.rings().size();
            // Offset 0 uses the current brightness, 1 the next, and any farther offset the
            // second-next.
            int light = switch (offset) {
                case 0 -> brightness("current", 15);
                case 1 -> brightness("next", 10);
                default -> brightness("second-next", 6);
            };
            entities.addAll(spawnRing(viewer, ring, finish, light, null));
        }
        // A boost portal is shown when its afterRingIndex falls in the same window; afterRingIndex
        // 5 with target 4 gives offset 1 and the next brightness.
        for (BoostPortal boost : course.boostPortals()) {
            int offset = boost.afterRingIndex() - targetIndex;
            if (offset < 0 || offset >= visible) {
                continue;
            }
            int light = switch (offset) {
                case 0 -> brightness("current", 15);
                case 1 -> brightness("next", 10);
                default -> brightness("second-next", 6);
            };
            entities.addAll(spawnRing(viewer, boost.asRing(), false, light, null, config.current().boostPortalMaterial()));
        }
        raceEntities.put(viewer.getUniqueId(), entities);
    }

    public void renderRaceTrails(Player viewer, ElytraCourse course, int targetIndex) {
        Particle particle = config.current().raceTrailParticle();
        double viewDistance = config.current().trailViewDistanceBlocks();
        double maxSquared = viewDistance * viewDistance;
        // Only the target's segment and the one after it are drawn: target 2 with 10 segments
        // draws segments 2 and 3. With no segments, or a target past the last one, the loop does
        // not run.
        int maxSegment = Math.min(course.guidance().size() - 1, targetIndex + 1);

        for (int segmentIndex = Math.max(0, targetIndex); segmentIndex <= maxSegment; segmentIndex++) {
            List<Vec3d> points = course.guidance().get(segmentIndex).points();
            for (int i = 0; i < points.size(); i += trailPointStep()) {
                Vec3d point = points.get(i);
                Location location = point.toLocation(viewer.getWorld());
                if (location.distanceSquared(viewer.getLocation()) > maxSquared) {
                    continue;
                }
                viewer.spawnParticle(particle, point.x(), point.y(), point.z(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    public void renderRecoveryTrail(Player viewer, CourseRing target) {
        Particle particle = config.current().missedTrailParticle();
        // The curve starts 0.7 blocks above the player's feet.
        Vec3d from = Vec3d.from(viewer.getLocation().add(0.0, 0.7, 0.0));
        Vec3d to = target.center();
        Vec3d forward = Vec3d.from(viewer.getEyeLocation().getDirection()).normalize();
        double distance = from.distance(to);
        // The control distance is a quarter of the gap, clamped to 3..12 blocks: a 20-block gap
        // gives 5, an 80-block gap gives 12.
        double control = Math.min(12.0, Math.max(3.0, distance * 0.25));
        // p1 lies ahead along the look direction and p2 behind the ring against its normal, so the
        // curve leaves where the player faces and meets the ring along its normal.
        Vec3d p1 = from.add(forward.multiply(control));
        Vec3d p2 = to.subtract(target.normal().multiply(control));
        // There are at least 8 steps, otherwise distance over trail spacing: 20 blocks at 0.5
        // spacing gives 40 steps and 41 particles, since both ends are drawn.
        int steps = Math.max(8, (int) Math.ceil(distance / config.current().trailParticleSpacingBlocks()));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double u = 1.0 - t;
            // Cubic Bezier in Bernstein form; the four weights sum to 1, so t=0 lands on from and
            // t=1 on to.
            Vec3d point = from.multiply(u * u * u)
                    .add(p1.multiply(3.0 * u * u * t))
                    .add(p2.multiply(3.0 * u * t * t))
                    .add(to.multiply(t * t * t));
            viewer.spawnParticle(particle, point.x(), point.y(), point.z(), 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    public void clearRace(Player viewer) {
        clearEntities(raceEntities.remove(viewer.getUniqueId()));
    }

    public void clearEditor(Player viewer) {
        clearEntities(editorStatic.remove(viewer.getUniqueId()));
        // Editor cleanup covers both the static course and the preview bundle.
        clearEditorPreview(viewer);
    }

    public void clearAll() {
        // Entities are removed before the maps are cleared, because the maps hold this class's
        // only references to them.
        editorStatic.values().forEach(this::clearEntities);
        raceEntities.values().forEach(this::clearEntities);
        editorPreview.values().forEach(RingBundle::remove);
        editorStatic.clear();
        raceEntities.clear();
        editorPreview.clear();
    }

    private List<Entity> spawnRing(
            Player viewer,
            CourseRing ring,
            boolean finish,
            int brightness,
            Component label
    ) {
        return spawnRing(viewer, ring, finish, brightness, label, null);
    }

    private List<Entity> spawnRing(
            Player viewer,
            CourseRing ring,
            boolean finish,
            int brightness,
            Component label,
            Material overrideMaterial
    ) {
        RingStyle style = styles.style(ring.size());
        // An override material wins, then the finish material, then the style's own material.
        Material material = overrideMaterial != null
                ? overrideMaterial
                : (finish ? styles.finishMaterial() : style.material());
        // Blocks sit 0.65 blocks outside the style's aperture radius.
        double visualRadius = style.apertureRadius() + 0.65;
        double spacing = config.current().ringBlockSpacing();
        // The block count is circumference over spacing, at least 12: aperture 3 gives radius 3.65
        // and circumference about 22.9, so spacing 1.0 yields 23 blocks.
        int count = Math.max(12, (int) Math.ceil((2.0 * Math.PI * visualRadius) / spacing));
        // Blocks are placed at equal angles in the plane spanned by the basis right and up
        // vectors.
        RingMath.Basis basis = RingMath.basis(ring.normal());
        List<Entity> entities = new ArrayList<>(count + (label == null ? 0 : 1));

        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2.0 * i) / count;
            Vec3d point = ring.center()
                    .add(basis.right().multiply(Math.cos(angle) * visualRadius))
                    .add(basis.up().multiply(Math.sin(angle) * visualRadius));
            entities.add(spawnBlock(viewer, point, material, brightness));
        }
        if (label != null) {
            // The label floats 1.25 blocks beyond the ring's edge along the basis up vector.
            Vec3d point = ring.center().add(basis.up().multiply(visualRadius + 1.25));
            entities.add(spawnLabel(viewer, point, label));
        }
        return entities;
    }

    private BlockDisplay spawnBlock(
            Player viewer,
            Vec3d center,
            Material material,
            int brightness
    ) {
        World world = viewer.getWorld();
        // The 0.5 offset centres the one-block display on the point, since a block display draws
        // its block from its location corner.
        Location spawn = new Location(
                world,
                center.x() - 0.5,
                center.y() - 0.5,
                center.z() - 0.5
        );
        // Setup runs in the spawn consumer, before the entity enters the world, so it starts
        // hidden; showEntity then reveals it to this viewer only. Non-persistent entities are not
        // saved with the world.
        BlockDisplay display = world.spawn(spawn, BlockDisplay.class, entity -> {
            entity.setBlock(material.createBlockData());
            entity.setVisibleByDefault(false);
            entity.setPersistent(false);
            entity.setGravity(false);
            entity.setBrightness(new Display.Brightness(brightness, brightness));
        });
        viewer.showEntity(plugin, display);
        return display;
    }

    private TextDisplay spawnLabel(Player viewer, Vec3d point, Component text) {
        TextDisplay display = viewer.getWorld().spawn(
                point.toLocation(viewer.getWorld()),
                TextDisplay.class,
                entity -> {
                    entity.text(text);
                    // The CENTER billboard turns the text to face whoever looks at it.
                    entity.setBillboard(Display.Billboard.CENTER);
                    entity.setVisibleByDefault(false);
                    entity.setPersistent(false);
                    entity.setGravity(false);
                }
        );
        viewer.showEntity(plugin, display);
        return display;
    }

    private CourseRing raceRing(ElytraCourse course, int targetIndex) {
        // Negative indexes and indexes past the finish return null, which ends the window loop in
        // refreshRaceRings.
        if (targetIndex < 0) {
            return null;
        }
        if (targetIndex < course.rings().size()) {
            return course.rings().get(targetIndex);
        }
        if (targetIndex == course.rings().size()) {
            return course.finish();
        }
        return null;
    }

    private int brightness(String key, int fallback) {
        // Each known key reads its brightness from the current config; the fallback applies only
        // to any other key.
        return switch (key) {
            case "current" -> config.current().brightnessCurrent();
            case "next" -> config.current().brightnessNext();
            case "second-next" -> config.current().brightnessSecondNext();
            case "editor" -> config.current().brightnessEditor();
            default -> fallback;
        };
    }

    private int trailPointStep() {
        // Gives how many sampled guidance points to skip between particles: sample spacing 0.25
        // and trail spacing 1.0 give 4. The 0.01 floor keeps the division finite, and the minimum
        // of 1 keeps the trail loops advancing.
        double sourceSpacing = Math.max(0.01, config.current().sampleSpacingBlocks());
        return Math.max(1, (int) Math.ceil(config.current().trailParticleSpacingBlocks() / sourceSpacing));
    }

    /**
     * Accepts null, as returned when a viewer had nothing stored, and skips entities that are null
     * or no longer valid.
     */
    private void clearEntities(List<Entity> entities) {
        if (entities == null) {
            return;
        }
        for (Entity entity : entities) {
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
    }

    /**
     * Holds one viewer's editor preview ring as a list of block displays that each update
     * teleports into place, spawning new blocks only when needed.
     */
    private final class RingBundle {
        private final Player viewer;
        private final List<BlockDisplay> blocks = new ArrayList<>();
        /**
         * material and count describe the blocks now spawned; remove resets them to null and 0.
         */
        private Material material;
        private int count;

        private RingBundle(Player viewer) {
            this.viewer = viewer;
        }

        private void update(CourseRing ring, boolean finish, boolean boost, int brightness) {
            RingStyle style = styles.style(ring.size());
            Material desiredMaterial = boost
                    ? config.current().boostPortalMaterial()
                    : (finish ? styles.finishMaterial() : style.material());
            double radius = style.apertureRadius() + 0.65;
            double spacing = config.current().ringBlockSpacing();
            int desiredCount = Math.max(12, (int) Math.ceil((2.0 * Math.PI * radius) / spacing));

            // Respawn when the count or material changes or any block was removed; the first
            // update always respawns, because count starts at 0 and desiredCount is at least 12.
            if (desiredCount != count || desiredMaterial != material || blocks.stream().anyMatch(entity -> !entity.isValid())) {
                remove();
                material = desiredMaterial;
                count = desiredCount;
                for (int i = 0; i < count; i++) {
                    // New blocks spawn at the ring centre and are moved onto the circle by the
                    // loop below.
                    blocks.add(spawnBlock(viewer, ring.center(), material, brightness));
                }
            }

            RingMath.Basis basis = RingMath.basis(ring.normal());
            // Every update repositions all blocks and reapplies brightness, building the same
            // circle as spawnRing.
            for (int i = 0; i < count; i++) {
                double angle = (Math.PI * 2.0 * i) / count;
                Vec3d point = ring.center()
                        .add(basis.right().multiply(Math.cos(angle) * radius))
                        .add(basis.up().multiply(Math.sin(angle) * radius));
                blocks.get(i).teleport(new Location(
                        viewer.getWorld(),
                        point.x() - 0.5,
                        point.y() - 0.5,
                        point.z() - 0.5
                ));
                blocks.get(i).setBrightness(new Display.Brightness(brightness, brightness));
            }
        }

        private void remove() {
            for (BlockDisplay block : blocks) {
                if (block.isValid()) {
                    block.remove();
                }
            }
            blocks.clear();
            // Resetting count and material forces the next update to respawn.
            count = 0;
            material = null;
        }
    }
}
