/*
 * A ring of a course. The constructor normalizes the normal, so every ring, including one made by
 * withGeometry with the same id, holds a unit-length normal.
 */
package com.quanetra.elysky.model;

import com.quanetra.elysky.util.Vec3d;

import java.util.UUID;

public record CourseRing(UUID id, Vec3d center, Vec3d normal, RingSize size) {
    public CourseRing {
        normal = normal.normalize();
    }

    public CourseRing withGeometry(Vec3d newCenter, Vec3d newNormal, RingSize newSize) {
        return new CourseRing(id, newCenter, newNormal, newSize);
    }
}
