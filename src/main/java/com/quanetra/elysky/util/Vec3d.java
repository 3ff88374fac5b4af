/*
 * Immutable double-precision vector maths with conversions to and from Bukkit's Location and
 * Vector. Each arithmetic method builds a new record from the fields, and the derived methods
 * build on the basic ones: length goes through dot, distance goes through subtract then length,
 * and lerp chains subtract, multiply and add.
 */
package com.quanetra.elysky.util;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * Immutable 3D vector; every operation returns a new value, so instances can be shared freely.
 */
public record Vec3d(double x, double y, double z) {
    /**
     * Keeps only the coordinates and drops the location's world, yaw and pitch.
     */
    public static Vec3d from(Location location) {
        return new Vec3d(location.getX(), location.getY(), location.getZ());
    }

    public static Vec3d from(Vector vector) {
        return new Vec3d(vector.getX(), vector.getY(), vector.getZ());
    }

    /**
     * t = 0 gives a, t = 1 gives b.
     */
    public static Vec3d lerp(Vec3d a, Vec3d b, double t) {
        // Computes a + (b − a)·t with no clamping, so t = 2 with a = (0,0,0) and b = (1,0,0) gives
        // (2,0,0), beyond b.
        return a.add(b.subtract(a).multiply(t));
    }

    public Vec3d add(Vec3d other) {
        return new Vec3d(x + other.x, y + other.y, z + other.z);
    }

    public Vec3d subtract(Vec3d other) {
        return new Vec3d(x - other.x, y - other.y, z - other.z);
    }

    public Vec3d multiply(double factor) {
        return new Vec3d(x * factor, y * factor, z * factor);
    }

    public double dot(Vec3d other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public Vec3d cross(Vec3d other) {
        // Right-handed: (1,0,0) cross (0,1,0) gives (0,0,1).
        return new Vec3d(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public double lengthSquared() {
        return dot(this);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double distance(Vec3d other) {
        return subtract(other).length();
    }

    /**
     * The zero vector has no direction and is returned unchanged.
     */
    public Vec3d normalize() {
        double length = length();
        // Only an exact zero is skipped, so even a very short vector is scaled to length 1.
        return length == 0.0 ? this : multiply(1.0 / length);
    }

    /**
     * The new location has yaw and pitch 0.
     */
    public Location toLocation(World world) {
        return new Location(world, x, y, z);
    }

    public Vector toVector() {
        return new Vector(x, y, z);
    }
}
