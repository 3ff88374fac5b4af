/*
 * Block material and diameter of a ring; the aperture radius is half the diameter.
 */
package com.quanetra.elysky.model;

import org.bukkit.Material;

public record RingStyle(Material material, double diameter) {
    public double apertureRadius() { return diameter / 2.0; }
}
