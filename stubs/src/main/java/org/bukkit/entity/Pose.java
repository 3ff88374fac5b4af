// Stand-in for the Paper API, written for this project.
package org.bukkit.entity;

public enum Pose { STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, DYING }
