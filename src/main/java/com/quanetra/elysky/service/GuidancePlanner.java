/*
 * Builds flight guidance paths for an elytra course. Each path segment runs from the start or the
 * previous ring, through any boost portals tagged for that segment, to the next ring or the
 * finish. Each pair of consecutive anchors is joined first by a cubic Bezier curve shaped by the
 * anchor directions. If a point on that curve is blocked, a bounded A* grid search replaces it,
 * and the result is shortcut, corner-cut and evenly resampled. Clearance comes from block
 * passability probes around each point, and unloaded chunks make a result unverified rather than
 * blocked.
 */
package com.quanetra.elysky.service;

import com.quanetra.elysky.config.ElytraConfigService;
import com.quanetra.elysky.model.BoostPortal;
import com.quanetra.elysky.model.CourseRing;
import com.quanetra.elysky.model.CourseStart;
import com.quanetra.elysky.model.ElytraCourse;
import com.quanetra.elysky.model.GuidanceSegment;
import com.quanetra.elysky.util.Vec3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.block.Block;

public final class GuidancePlanner {
    /**
     * Read through settings() on every plan call, so a changed config affects the next plan
     * without rebuilding this object.
     */
    private final ElytraConfigService config;

    public GuidancePlanner(ElytraConfigService config) {
        this.config = config;
    }

    public List<GuidanceSegment> rebuild(ElytraCourse course, World world) {
        // Each rebuildSegment call recomputes the same count and checks the index against it.
        int segments = segmentCount(course, world);
        List<GuidanceSegment> result = new ArrayList<>(segments);
        for (int index = 0; index < segments; index++) result.add(rebuildSegment(course, world, index));
        return result;
    }

    /** One segment per ring plus one to the finish, if any; none without a start. */
    public int segmentCount(ElytraCourse course, World world) {
        // Segment 0 needs the start as its first anchor, so rings alone give no segments. For
        // example, three rings plus a finish give four segments: start to ring 0, ring 0 to ring
        // 1, ring 1 to ring 2, and ring 2 to the finish.
        if (course.start() == null) return 0;
        return course.rings().size() + (course.finish() == null ? 0 : 1);
    }

    public GuidanceSegment rebuildSegment(ElytraCourse course, World world, int index) {
        int count = segmentCount(course, world);
        if (index < 0 || index >= count) throw new IndexOutOfBoundsException(index);
        List<Anchor> anchors = segmentAnchors(course, world, index);
        List<Vec3d> merged = new ArrayList<>();
        boolean verified = true;
        boolean clear = true;
        // With n anchors there are n-1 planned pairs, and their point lists are concatenated in
        // order.
        for (int pair = 0; pair < anchors.size() - 1; pair++) {
            GuidanceSegment segment = plan(world, anchors.get(pair), anchors.get(pair + 1));
            List<Vec3d> points = segment.points();
            if (!points.isEmpty()) {
                // A pair's path starts at its first anchor's position, which is where the previous
                // pair ended. The duplicated joint point, within 0.001 blocks, is dropped.
                if (!merged.isEmpty() && merged.getLast().distance(points.getFirst()) < 1.0E-3) {
                    merged.addAll(points.subList(1, points.size()));
                } else {
                    merged.addAll(points);
                }
            }
            // The flags are ANDed, so a single blocked or unverified pair marks the whole segment.
            verified &= segment.terrainVerified();
            clear &= segment.clear();
        }
        return new GuidanceSegment(merged, verified, clear);
    }

    private List<Anchor> segmentAnchors(ElytraCourse course, World world, int segmentIndex) {
        List<Anchor> anchors = new ArrayList<>();
        if (segmentIndex == 0) {
            CourseStart start = course.start();
            if (start == null) return anchors;
            anchors.add(new Anchor(start.position(), start.direction(world)));
        } else {
            // For segment k > 0, the departure anchor is ring k-1, facing along its normal.
            CourseRing previous = course.rings().get(segmentIndex - 1);
            anchors.add(new Anchor(previous.center(), previous.normal()));
        }
        // Portals whose afterRingIndex equals this segment become intermediate anchors, in the
        // order the course lists them.
        for (BoostPortal boost : course.boostPortals()) {
            if (boost.afterRingIndex() == segmentIndex) {
                anchors.add(new Anchor(boost.center(), boost.normal()));
            }
        }
        // Segments below the ring count end at ring k. The extra last segment ends at the finish.
        if (segmentIndex < course.rings().size()) {
            CourseRing next = course.rings().get(segmentIndex);
            anchors.add(new Anchor(next.center(), next.normal()));
        } else if (course.finish() != null) {
            anchors.add(new Anchor(course.finish().center(), course.finish().normal()));
        }
        return anchors;
    }

    public GuidanceSegment plan(World world, Vec3d from, Vec3d fromDirection, Vec3d to, Vec3d toDirection) {
        return plan(world, new Anchor(from, fromDirection), new Anchor(to, toDirection));
    }

    private GuidanceSegment plan(World world, Anchor fromAnchor, Anchor toAnchor) {
        Vec3d from = fromAnchor.position();
        Vec3d to = toAnchor.position();
        Settings settings = settings();
        // The curve leaves `from` along its direction and arrives at `to` heading along the target
        // direction.
        List<Vec3d> bezier = bezier(fromAnchor, toAnchor, settings);
        ClearanceCheck bezierCheck = checkPath(world, bezier, settings.clearance());
        // The verified flag here only covers points checked before the first block, because
        // checkPath stops at the first blocked point.
        if (bezierCheck.clear()) return new GuidanceSegment(bezier, bezierCheck.verified(), true);

        SearchResult search = search(world, from, to, settings);
        if (search.points().isEmpty()) {
            // When the search fails, the blocked Bezier is still returned so the caller gets a
            // path, but it is marked not clear.
            return new GuidanceSegment(bezier, bezierCheck.verified() && search.verified(), false);
        }
        List<Vec3d> simplified = simplify(world, search.points(), settings.clearance());
        List<Vec3d> smoothed = smooth(simplified, 2);
        List<Vec3d> resampled = resample(smoothed, settings.sampleSpacing());
        ClearanceCheck smoothedCheck = checkPath(world, resampled, settings.clearance());
        if (smoothedCheck.clear()) {
            return new GuidanceSegment(resampled, bezierCheck.verified() && search.verified() && smoothedCheck.verified(), true);
        }
        // Smoothing can cut corners into obstacles. The fallback keeps the simplified polyline,
        // whose straight pieces were already tested by segmentClear.
        List<Vec3d> fallback = resample(simplified, settings.sampleSpacing());
        ClearanceCheck fallbackCheck = checkPath(world, fallback, settings.clearance());
        return new GuidanceSegment(fallback, bezierCheck.verified() && search.verified() && fallbackCheck.verified(), fallbackCheck.clear());
    }

    private List<Vec3d> bezier(Anchor fromAnchor, Anchor toAnchor, Settings settings) {
        Vec3d from = fromAnchor.position();
        Vec3d to = toAnchor.position();
        double distance = from.distance(to);
        // The control arm is clamped to [min, max]. For example, with distance 40, factor 0.35,
        // min 3 and max 12, the raw 14 becomes 12.
        double control = Math.max(settings.controlMin(), Math.min(settings.controlMax(), distance * settings.controlFactor()));
        Vec3d p0 = from;
        Vec3d p1 = p0.add(fromAnchor.direction().normalize().multiply(control));
        Vec3d p3 = to;
        // p2 lies behind `to` along the arrival direction, so the curve's final tangent points
        // along that direction.
        Vec3d p2 = p3.subtract(toAnchor.direction().normalize().multiply(control));
        // The int cast applies before doubling. For example, distance 20 and spacing 2 give
        // ceil(10)*2 = 20 intervals (21 points), and the minimum is 8 intervals.
        int samples = Math.max(8, (int) Math.ceil(distance / settings.sampleSpacing()) * 2);
        List<Vec3d> result = new ArrayList<>(samples + 1);
        for (int index = 0; index <= samples; index++) {
            double t = (double) index / samples;
            double omt = 1.0 - t;
            Vec3d point = p0.multiply(omt * omt * omt)
                    .add(p1.multiply(3.0 * omt * omt * t))
                    .add(p2.multiply(3.0 * omt * t * t))
                    .add(p3.multiply(t * t * t));
            result.add(point);
        }
        // Equal steps in t are not equal steps in length, so the dense samples are resampled to
        // even arc-length spacing.
        return resample(result, settings.sampleSpacing());
    }

    /** A* over a grid relative to {@code from}, bounded to the box around both ends plus a margin. */
    private SearchResult search(World world, Vec3d from, Vec3d to, Settings settings) {
        double cell = settings.cellSize();
        GridKey start = new GridKey(0, 0, 0);
        // The grid origin is `from`, so the start is exactly cell (0,0,0). The goal is rounded to
        // the nearest cell of `to`.
        GridKey goal = new GridKey((int) Math.round((to.x() - from.x()) / cell),
                (int) Math.round((to.y() - from.y()) / cell), (int) Math.round((to.z() - from.z()) / cell));
        // The search box extends at least 2 cells past both ends. For example, margin 6 with cell
        // size 2 gives 3 cells.
        int padding = Math.max(2, (int) Math.ceil(settings.margin() / cell));
        int minX = Math.min(start.x(), goal.x()) - padding;
        int maxX = Math.max(start.x(), goal.x()) + padding;
        int minY = Math.min(start.y(), goal.y()) - padding;
        int maxY = Math.max(start.y(), goal.y()) + padding;
        int minZ = Math.min(start.z(), goal.z()) - padding;
        int maxZ = Math.max(start.z(), goal.z()) + padding;

        // The queue is ordered by f. Outdated duplicate entries are discarded when polled, by the
        // closed-set check below.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator.comparingDouble(Node::f));
        Map<GridKey, Double> g = new HashMap<>();
        Map<GridKey, GridKey> parent = new HashMap<>();
        Set<GridKey> closed = new HashSet<>();
        open.add(new Node(start, 0.0, heuristic(start, goal)));
        g.put(start, 0.0);
        int processed = 0;
        boolean verified = true;
        // The counter includes discarded duplicates. Running out of budget, or emptying the queue,
        // leads to the empty failure result.
        while (!open.isEmpty() && processed++ < settings.maxNodes()) {
            Node current = open.poll();
            if (!closed.add(current.key())) continue;
            // Reaching the goal cell or any of its six face neighbours (squared distance 1) ends
            // the search. The exact `to` is appended afterwards.
            if (current.key().equals(goal) || current.key().distanceSquared(goal) <= 1) {
                return new SearchResult(reconstruct(current.key(), parent, from, to, cell), verified);
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        // The search considers all 26 neighbours, including edge and corner
                        // diagonals.
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        GridKey next = new GridKey(current.key().x() + dx, current.key().y() + dy, current.key().z() + dz);
                        if (next.x() < minX || next.x() > maxX || next.y() < minY || next.y() > maxY || next.z() < minZ || next.z() > maxZ) continue;
                        if (closed.contains(next)) continue;
                        Vec3d point = worldPoint(from, next, cell);
                        PointCheck pointCheck = isPointClear(world, point, settings.clearance());
                        // Every probed neighbour affects verified, even ones never used on the
                        // final path.
                        verified &= pointCheck.verified();
                        if (!pointCheck.clear()) continue;
                        // The step cost is in blocks. For example, a corner diagonal costs sqrt(3)
                        // * cell.
                        double step = Math.sqrt(dx * dx + dy * dy + dz * dz) * cell;
                        // Penalise straying from the straight line between the endpoints.
                        double bias = distancePointToSegment(point, from, to) * 0.08;
                        // The current node's g is always present, because g is stored before a
                        // node is queued.
                        double tentative = g.getOrDefault(current.key(), Double.POSITIVE_INFINITY) + step + bias;
                        if (tentative >= g.getOrDefault(next, Double.POSITIVE_INFINITY)) continue;
                        parent.put(next, current.key());
                        g.put(next, tentative);
                        // The heuristic counts cells, so it is scaled by cell to match g, which is
                        // in blocks.
                        open.add(new Node(next, tentative, tentative + heuristic(next, goal) * cell));
                    }
                }
            }
        }
        // An empty point list signals to plan() that no route was found.
        return new SearchResult(List.of(), verified);
    }

    private List<Vec3d> reconstruct(GridKey reached, Map<GridKey, GridKey> parent, Vec3d from, Vec3d to, double cell) {
        List<GridKey> keys = new ArrayList<>();
        GridKey cursor = reached;
        keys.add(cursor);
        // Only the start cell has no parent, so the walk ends there.
        while (parent.containsKey(cursor)) {
            cursor = parent.get(cursor);
            keys.add(cursor);
        }
        Collections.reverse(keys);
        List<Vec3d> points = new ArrayList<>();
        points.add(from);
        // Index 0 is the start cell, which is replaced by the exact `from`. The exact `to` follows
        // the reached cell's centre.
        for (int index = 1; index < keys.size(); index++) points.add(worldPoint(from, keys.get(index), cell));
        points.add(to);
        return points;
    }

    /**
     * Greedy shortcutting: from each kept point, it jumps to the farthest later point joined by a
     * clear straight segment. Lists of two or fewer points are returned unchanged, as the same
     * list.
     */
    private List<Vec3d> simplify(World world, List<Vec3d> path, double clearance) {
        if (path.size() <= 2) return path;
        List<Vec3d> result = new ArrayList<>();
        result.add(path.getFirst());
        int index = 0;
        while (index < path.size() - 1) {
            int best = index + 1;
            // The scan runs down from the end. The adjacent point is never tested and serves as
            // the default, since the search already cleared that step.
            for (int candidate = path.size() - 1; candidate > index + 1; candidate--) {
                if (segmentClear(world, path.get(index), path.get(candidate), clearance)) {
                    best = candidate;
                    break;
                }
            }
            result.add(path.get(best));
            index = best;
        }
        return result;
    }

    /**
     * Chaikin corner cutting: each edge is replaced by its 1/4 and 3/4 points, and the endpoints
     * are kept. A path of n points becomes 2(n-1)+2, so 3 points become 6, then 12.
     */
    private List<Vec3d> smooth(List<Vec3d> input, int iterations) {
        List<Vec3d> current = new ArrayList<>(input);
        for (int iteration = 0; iteration < iterations && current.size() > 2; iteration++) {
            List<Vec3d> next = new ArrayList<>();
            next.add(current.getFirst());
            for (int index = 0; index < current.size() - 1; index++) {
                Vec3d a = current.get(index);
                Vec3d b = current.get(index + 1);
                next.add(Vec3d.lerp(a, b, 0.25));
                next.add(Vec3d.lerp(a, b, 0.75));
            }
            next.add(current.getLast());
            current = next;
        }
        return current;
    }

    /**
     * Emits points every `spacing` along the polyline's arc length, carrying leftover distance
     * across vertices. For example, with spacing 2 over two 3-block edges, samples fall at 2, 4
     * and 6 along the path.
     */
    private List<Vec3d> resample(List<Vec3d> input, double spacing) {
        // Fewer than two points are returned as the same list.
        if (input.size() <= 1) return input;
        List<Vec3d> result = new ArrayList<>();
        result.add(input.getFirst());
        double carried = 0.0;
        Vec3d start = input.getFirst();
        for (int index = 1; index < input.size(); index++) {
            Vec3d end = input.get(index);
            Vec3d segment = end.subtract(start);
            double length = segment.length();
            // A zero-length edge adds no distance, and `start` already equals its end.
            if (length < 1.0E-9) continue;
            Vec3d direction = segment.multiply(1.0 / length);
            // The first sample on an edge is placed so that the gap from the previous sample,
            // across the vertex, is exactly spacing.
            double sample = spacing - carried;
            while (sample <= length) {
                Vec3d point = start.add(direction.multiply(sample));
                result.add(point);
                start = point;
                carried = 0.0;
                segment = end.subtract(start);
                length = segment.length();
                if (length < 1.0E-9) break;
                direction = segment.multiply(1.0 / length);
                sample = spacing;
            }
            // Distance travelled since the last emitted sample.
            carried += length;
            start = end;
        }
        // The exact endpoint is appended unless the last sample is within 0.01 of it, so the final
        // gap may be shorter than spacing.
        if (result.getLast().distance(input.getLast()) > 0.01) result.add(input.getLast());
        return result;
    }

    /**
     * Stops at the first blocked point. A clear result means every point passed.
     */
    private ClearanceCheck checkPath(World world, List<Vec3d> path, double clearance) {
        boolean verified = true;
        for (Vec3d point : path) {
            PointCheck check = isPointClear(world, point, clearance);
            verified &= check.verified();
            if (!check.clear()) return new ClearanceCheck(false, verified);
        }
        return new ClearanceCheck(true, verified);
    }

    private boolean segmentClear(World world, Vec3d a, Vec3d b, double clearance) {
        double distance = a.distance(b);
        // Samples at most every 1.25 blocks, with at least two intervals, including both ends.
        // Unloaded probes count as clear, and verified is ignored here.
        int samples = Math.max(2, (int) Math.ceil(distance / 1.25));
        for (int index = 0; index <= samples; index++) {
            PointCheck check = isPointClear(world, Vec3d.lerp(a, b, (double) index / samples), clearance);
            if (!check.clear()) return false;
        }
        return true;
    }

    /** Unloaded chunks count as clear but unverified. */
    private PointCheck isPointClear(World world, Vec3d point, double clearance) {
        int y = (int) Math.floor(point.y());
        // A centre at or below the minimum height, or at the top layer or above, is definitely
        // blocked, so the result is verified.
        if (y <= world.getMinHeight() || y >= world.getMaxHeight() - 1) return new PointCheck(false, true);
        // Shifting right by 4 maps a block coordinate to its 16-block chunk and floors negatives,
        // so block -1 is in chunk -1.
        int centerChunkX = ((int) Math.floor(point.x())) >> 4;
        int centerChunkZ = ((int) Math.floor(point.z())) >> 4;
        // An unloaded centre chunk returns clear but unverified, without probing any blocks.
        if (!world.isChunkLoaded(centerChunkX, centerChunkZ)) return new PointCheck(true, false);
        double radius = Math.max(0.5, clearance);
        // Scaling by 1/sqrt(2) puts the diagonal probes at the same distance, radius, as the axis
        // probes.
        double diagonal = radius * 0.70710678118;
        double[][] offsets = {
                {0.0, 0.0, 0.0}, {radius, 0.0, 0.0}, {-radius, 0.0, 0.0}, {0.0, radius, 0.0},
                {0.0, -radius, 0.0}, {0.0, 0.0, radius}, {0.0, 0.0, -radius},
                {diagonal, diagonal, 0.0}, {-diagonal, diagonal, 0.0}, {diagonal, -diagonal, 0.0},
                {-diagonal, -diagonal, 0.0}, {diagonal, 0.0, diagonal}, {-diagonal, 0.0, diagonal},
                {diagonal, 0.0, -diagonal}, {-diagonal, 0.0, -diagonal}
        };
        boolean verified = true;
        for (double[] offset : offsets) {
            int bx = (int) Math.floor(point.x() + offset[0]);
            int by = (int) Math.floor(point.y() + offset[1]);
            int bz = (int) Math.floor(point.z() + offset[2]);
            if (by <= world.getMinHeight() || by >= world.getMaxHeight()) return new PointCheck(false, true);
            int chunkX = bx >> 4;
            int chunkZ = bz >> 4;
            // An unloaded neighbour chunk skips only that probe and marks the result unverified,
            // while the other probes still run.
            if (!world.isChunkLoaded(chunkX, chunkZ)) {
                verified = false;
                continue;
            }
            Block block = world.getBlockAt(bx, by, bz);
            // Any probe landing in a non-passable block makes the point blocked.
            if (!block.isPassable()) return new PointCheck(false, verified);
        }
        return new PointCheck(true, verified);
    }

    private static Vec3d worldPoint(Vec3d origin, GridKey key, double cell) {
        // Converts a grid cell back to world coordinates relative to the search origin.
        return origin.add(new Vec3d(key.x() * cell, key.y() * cell, key.z() * cell));
    }

    /**
     * Straight-line distance in cell units. The caller multiplies it by the cell size.
     */
    private static double heuristic(GridKey a, GridKey b) {
        int dx = a.x() - b.x();
        int dy = a.y() - b.y();
        int dz = a.z() - b.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Projects p onto segment ab, clamping to the ends. For example, a=(0,0,0), b=(10,0,0) and
     * p=(5,3,0) give t=0.5 and a distance of 3. A degenerate segment measures the distance to a.
     */
    private static double distancePointToSegment(Vec3d p, Vec3d a, Vec3d b) {
        Vec3d ab = b.subtract(a);
        double denom = ab.lengthSquared();
        if (denom < 1.0E-9) return p.distance(a);
        double t = Math.max(0.0, Math.min(1.0, p.subtract(a).dot(ab) / denom));
        return p.distance(a.add(ab.multiply(t)));
    }

    private Settings settings() {
        // A fresh snapshot is taken on each call, so one plan uses consistent values throughout.
        ElytraConfigService.Snapshot snapshot = config.current();
        return new Settings(snapshot.obstacleClearanceBlocks(), snapshot.searchCellSizeBlocks(),
                snapshot.searchMarginBlocks(), snapshot.maxSearchNodes(), snapshot.sampleSpacingBlocks(),
                snapshot.curveControlDistanceFactor(), snapshot.curveControlDistanceMin(), snapshot.curveControlDistanceMax());
    }

    /**
     * A waypoint position plus the heading a path should have when passing through it.
     */
    private record Anchor(Vec3d position, Vec3d direction) {
    }

    private record Settings(double clearance, double cellSize, double margin, int maxNodes, double sampleSpacing,
                            double controlFactor, double controlMin, double controlMax) {
    }

    private record GridKey(int x, int y, int z) {
        long distanceSquared(GridKey other) {
            // The subtraction widens to long so the squares cannot overflow int.
            long dx = (long) x - other.x;
            long dy = (long) y - other.y;
            long dz = (long) z - other.z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Only f orders the queue. The search reads g from its map, not from this field.
     */
    private record Node(GridKey key, double g, double f) {
    }

    private record SearchResult(List<Vec3d> points, boolean verified) {
    }

    private record ClearanceCheck(boolean clear, boolean verified) {
    }

    /**
     * `clear` is whether the point may be flown through. `verified` is false when any needed chunk
     * was unloaded and so went unchecked.
     */
    private record PointCheck(boolean clear, boolean verified) {
    }
}
