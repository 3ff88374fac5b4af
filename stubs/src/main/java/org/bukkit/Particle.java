// Stand-in for the Paper API, written for this project: particles that need no extra data.
package org.bukkit;

public enum Particle {
    END_ROD, ELECTRIC_SPARK, FLAME, SOUL_FIRE_FLAME, CLOUD, CRIT, FIREWORK, HAPPY_VILLAGER, GLOW, WAX_ON, WAX_OFF
}
