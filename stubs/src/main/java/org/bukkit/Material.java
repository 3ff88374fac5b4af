// Stand-in for the Paper API, written for this project: the materials the plugin, its defaults
// and a few common blocks and items name.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(true, false), CAVE_AIR(true, false), VOID_AIR(true, false),
    STONE(false, true), DIRT(false, true), GRASS_BLOCK(false, true), OAK_PLANKS(false, true), GLASS(false, true),
    WATER(false, false), BEACON(false, true), GLOWSTONE(false, true), SEA_LANTERN(false, true),
    WHITE_CONCRETE(false, true), ORANGE_CONCRETE(false, true), YELLOW_CONCRETE(false, true), LIME_CONCRETE(false, true),
    GREEN_CONCRETE(false, true), LIGHT_BLUE_CONCRETE(false, true), BLUE_CONCRETE(false, true), PURPLE_CONCRETE(false, true),
    RED_CONCRETE(false, true), BLACK_CONCRETE(false, true),
    BARRIER(false, true), PLAYER_HEAD(false, true), SKELETON_SKULL(false, true), SOUL_LANTERN(false, true), COMPARATOR(false, true),
    ELYTRA(false, false), FIREWORK_ROCKET(false, false), ARROW(false, false), CLOCK(false, false), COMPASS(false, false),
    MAP(false, false), PAPER(false, false), GOLD_INGOT(false, false), NETHER_STAR(false, false), DIAMOND(false, false),
    FEATHER(false, false), PHANTOM_MEMBRANE(false, false), BOOK(false, false), IRON_CHESTPLATE(false, false), DIAMOND_CHESTPLATE(false, false);

    private final boolean air;
    private final boolean solid;

    Material(boolean air, boolean solid) {
        this.air = air;
        this.solid = solid;
    }

    public boolean isAir() { return air; }

    /** Blocks are the air kinds, solid blocks and fluids; the rest are plain items. */
    public boolean isBlock() { return air || solid || this == WATER; }

    /** Every material here has an item form except the non-item air kinds and fluids. */
    public boolean isItem() { return this != CAVE_AIR && this != VOID_AIR && this != WATER; }

    public boolean isSolid() { return solid; }

    public BlockData createBlockData() {
        if (!isBlock()) throw new IllegalArgumentException(this + " is not a block");
        return () -> this;
    }

    /** Accepts "minecraft:" names and any case, with spaces read as underscores. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) key = key.substring(10);
        key = key.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
