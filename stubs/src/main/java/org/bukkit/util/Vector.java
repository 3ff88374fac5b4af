// Stand-in for the Paper API, written for this project: a mutable 3D vector.
package org.bukkit.util;

public final class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    /** Scales this vector and returns it. */
    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }

    public Vector clone() { return new Vector(x, y, z); }

    /**
     * This stub compares the components exactly, while Bukkit's Vector counts components within a
     * small epsilon as equal.
     */
    @Override
    public boolean equals(Object other) { return other instanceof Vector v && x == v.x && y == v.y && z == v.z; }

    @Override
    public int hashCode() { return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
