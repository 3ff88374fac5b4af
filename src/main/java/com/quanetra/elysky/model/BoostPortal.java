/*
 * A boost portal placed after a given ring index. Construction rejects null parts, a strength that
 * is non-finite or not positive, and a negative index, then stores the normal at unit length.
 * asRing gives the portal's id and geometry as a CourseRing.
 */
package com.quanetra.elysky.model;

import com.quanetra.elysky.util.Vec3d;

import java.util.Objects;
import java.util.UUID;

public record BoostPortal(UUID id, Vec3d center, Vec3d normal, RingSize size, double strength, int afterRingIndex) {
    public BoostPortal {
        Objects.requireNonNull(id);
        Objects.requireNonNull(center);
        Objects.requireNonNull(normal);
        Objects.requireNonNull(size);
        // isFinite is needed because NaN would slip past the <= 0.0 comparison alone.
        if (!Double.isFinite(strength) || strength <= 0.0) throw new IllegalArgumentException("strength must be positive");
        if (afterRingIndex < 0) throw new IllegalArgumentException("afterRingIndex must not be negative");
        normal = normal.normalize();
    }

    public CourseRing asRing() {
        return new CourseRing(id, center, normal, size);
    }
}
