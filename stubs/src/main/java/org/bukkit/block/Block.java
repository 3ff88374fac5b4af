// Stand-in for the Paper API, written for this project: one block position of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }

    /** Tests and the host use this to place a solid block. */
    public void setType(Material type) { world.setTypeAt(x, y, z, type); }

    /** Air and other non-solid blocks can be flown through. */
    public boolean isPassable() { return !getType().isSolid(); }
}
