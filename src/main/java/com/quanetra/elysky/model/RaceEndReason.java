/*
 * Lists the ways a race session can end, finishing among them.
 */
package com.quanetra.elysky.model;

public enum RaceEndReason {
    FINISHED, QUICK_RESTART, MISSED_RING_RESTART, ABANDONED, LEFT_WORLD,
    MANUAL_LEAVE, DISCONNECTED, RELOAD, PLUGIN_DISABLE
}
