/*
 * Holds a course's two ghost selections, and neither is ever null. The constructor replaces a
 * missing value with personal best for the primary and server record for the secondary. The
 * setters replace null with OFF instead, so clearing a slot through a setter turns that ghost off
 * rather than restoring its default.
 */
package com.quanetra.elysky.model;

public final class CourseGhostSettings {
    private GhostSelection primary;
    private GhostSelection secondary;

    public CourseGhostSettings(GhostSelection primary, GhostSelection secondary) {
        this.primary = primary == null ? GhostSelection.of(GhostSelectionType.PERSONAL_BEST) : primary;
        this.secondary = secondary == null ? GhostSelection.of(GhostSelectionType.SERVER_RECORD) : secondary;
    }

    public GhostSelection primary() {
        return primary;
    }

    public void primary(GhostSelection value) {
        primary = value == null ? GhostSelection.of(GhostSelectionType.OFF) : value;
    }

    public GhostSelection secondary() {
        return secondary;
    }

    public void secondary(GhostSelection value) {
        secondary = value == null ? GhostSelection.of(GhostSelectionType.OFF) : value;
    }

    /**
     * The copy shares the same GhostSelection records, which cannot be changed, and its
     * constructor finds no nulls to replace.
     */
    public CourseGhostSettings copy() {
        return new CourseGhostSettings(primary, secondary);
    }
}
