/*
 * Ghost sources, each with a label for display.
 */
package com.quanetra.elysky.model;

public enum GhostSelectionType {
    OFF("Off"),
    PERSONAL_BEST("Personal Best"),
    SERVER_RECORD("Server Record"),
    RIVAL("Rival"),
    LEADERBOARD_PLAYER("Leaderboard Player");

    private final String displayName;

    GhostSelectionType(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Steps through the choices in the order off, personal best, server record, rival, then back
     * to off. LEADERBOARD_PLAYER sits outside this cycle and steps to PERSONAL_BEST, so repeated
     * calls never return it.
     */
    public GhostSelectionType nextDefaultChoice() {
        return switch (this) {
            case OFF -> PERSONAL_BEST;
            case PERSONAL_BEST -> SERVER_RECORD;
            case SERVER_RECORD -> RIVAL;
            case RIVAL -> OFF;
            case LEADERBOARD_PLAYER -> PERSONAL_BEST;
        };
    }
}
