package com.quanetra.elysky.util;

import com.quanetra.elysky.model.CourseRing;

/**
 * Geometry of rings: the drawing basis of a ring plane and the test whether one tick's movement
 * passed through a ring.
 */
public final class RingMath {
    private static final Vec3d WORLD_UP = new Vec3d(0.0, 1.0, 0.0);
    private static final Vec3d WORLD_SOUTH = new Vec3d(0.0, 0.0, 1.0);

    private RingMath() {
    }

    /**
     * right and up are unit vectors perpendicular to the normal and to each other, and up never
     * points downward. Example: normal (0, 0, 1) gives right (1, 0, 0) and up (0, 1, 0).
     */
    public static Basis basis(Vec3d normal) {
        Vec3d n = normal.normalize();
        // A nearly vertical ring has no horizontal right vector, so +Z stands in for world up.
        Vec3d reference = Math.abs(n.y()) > 0.999 ? WORLD_SOUTH : WORLD_UP;
        Vec3d right = reference.cross(n).normalize();
        return new Basis(right, n.cross(right));
    }

    /**
     * Tests the step from previous to current against the ring's plane. Only a step from behind the
     * plane to its front (along the normal) crosses; the plane is unbounded, and insideAperture
     * tells whether the crossing point lies within apertureRadius of the centre. When nothing is
     * crossed, fraction is 0 and point is current.
     */
    public static Crossing crossing(Vec3d previous, Vec3d current, CourseRing ring, double apertureRadius) {
        Vec3d center = ring.center();
        Vec3d normal = ring.normal();
        double before = previous.subtract(center).dot(normal);
        double after = current.subtract(center).dot(normal);
        if (!(before < 0.0 && after >= 0.0)) {
            return new Crossing(false, false, 0.0, current);
        }
        // before < 0 <= after, so the divisor is positive and the fraction lies in (0, 1].
        double fraction = before / (before - after);
        Vec3d point = Vec3d.lerp(previous, current, fraction);
        return new Crossing(true, point.distance(center) <= apertureRadius, fraction, point);
    }

    public record Basis(Vec3d right, Vec3d up) {
    }

    public record Crossing(boolean crossedPlaneForward, boolean insideAperture, double fraction, Vec3d point) {
    }
}
