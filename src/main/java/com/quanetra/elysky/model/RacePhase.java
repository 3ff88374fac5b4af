/*
 * Stages a race session moves through, from preparing to finished.
 */
package com.quanetra.elysky.model;

public enum RacePhase {
    PREPARING,
    COUNTDOWN,
    APPROACHING_FIRST_RING,
    RACING,
    MISSED_RING,
    FINISHED
}
