/*
 * Names the kinds of menu an ElytraMenuHolder can stand for.
 */
package com.quanetra.elysky.gui;

public enum ElytraMenuType {
    MAIN,
    COURSE_LIST,
    STATS_LIST,
    COURSE_DETAILS,
    PERSONAL_STATS,
    SETTINGS,
    COURSE_GHOSTS,
    LEADERBOARD,
    ACTIVE_COURSE
}
