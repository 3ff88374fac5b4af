/*
 * Tests RingMath.crossing against one fixed ring, using steps along z at a chosen x. It checks
 * which steps count as a forward plane crossing, and the fraction, point and aperture result of
 * each.
 */
package com.quanetra.elysky.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetra.elysky.model.CourseRing;
import com.quanetra.elysky.model.RingSize;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class RingMathTest {
    /** A ring at 0 0 10 facing +z, tested with an aperture radius of 3. */
    private static final CourseRing RING = new CourseRing(UUID.randomUUID(), new Vec3d(0, 0, 10), new Vec3d(0, 0, 2), RingSize.MEDIUM);

    /**
     * Every step lies on y = 0 and passes the aperture radius 3.0 to crossing directly.
     */
    private static RingMath.Crossing step(double x, double fromZ, double toZ) {
        return RingMath.crossing(new Vec3d(x, 0, fromZ), new Vec3d(x, 0, toZ), RING, 3.0);
    }

    @Test
    void onlyAForwardStepThroughThePlaneCrossesAndTheApertureDecidesAHit() {
        // The step from z 9 to 11 meets the plane at z 10, a fraction of (10 - 9) / (11 - 9) =
        // 0.5. It hits at x 1, which is 1 from the centre and so inside radius 3.
        RingMath.Crossing forward = step(1, 9, 11);
        assertTrue(forward.crossedPlaneForward());
        assertTrue(forward.insideAperture());
        assertEquals(0.5, forward.fraction(), 1e-9);
        assertEquals(new Vec3d(1, 0, 10), forward.point());

        RingMath.Crossing outside = step(5, 9, 11);
        assertTrue(outside.crossedPlaneForward());
        assertFalse(outside.insideAperture());

        // A backward step, a step that stops short of the plane and a zero-length step all fail to
        // cross.
        assertFalse(step(1, 11, 9).crossedPlaneForward());
        assertFalse(step(1, 9, 9.5).crossedPlaneForward());
        RingMath.Crossing still = step(1, 9, 9);
        assertFalse(still.crossedPlaneForward());
        // With no crossing, the reported point stays at the step's start.
        assertEquals(new Vec3d(1, 0, 9), still.point());
    }
}
