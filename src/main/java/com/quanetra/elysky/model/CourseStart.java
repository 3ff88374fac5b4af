package com.quanetra.elysky.model;

import com.quanetra.elysky.util.Vec3d;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Where a race begins: the exact position plus the facing the racer is teleported with.
 */
public record CourseStart(Vec3d position, float yaw, float pitch) {
    /**
     * Exact coordinates, not centred on a block.
     */
    public Location toLocation(World world) {
        return new Location(world, position.x(), position.y(), position.z(), yaw, pitch);
    }

    /**
     * The unit look vector of yaw and pitch.
     */
    public Vec3d direction(World world) {
        return Vec3d.from(toLocation(world).getDirection());
    }
}
