/*
 * Ordered path points with two flags; the points are copied into an unmodifiable list.
 */
package com.quanetra.elysky.model;

import com.quanetra.elysky.util.Vec3d;

import java.util.List;

public record GuidanceSegment(List<Vec3d> points, boolean terrainVerified, boolean clear) {
    public GuidanceSegment { points = List.copyOf(points); }
}
