/*
 * Ring sizes from largest to smallest, each with a display name, a color string and a config key;
 * larger and smaller step through the declaration order.
 */
package com.quanetra.elysky.model;

public enum RingSize {
    HUGE("Huge", "&#A8E6A1", "huge"),
    LARGE("Large", "&#A8E6A1", "large"),
    MEDIUM("Medium", "&#FFD36E", "medium"),
    SMALL("Small", "&#FFD580", "small"),
    TINY("Tiny", "&#D96B6B", "tiny");

    private final String displayName;
    private final String color;
    private final String configKey;

    RingSize(String displayName, String color, String configKey) {
        this.displayName = displayName;
        this.color = color;
        this.configKey = configKey;
    }

    public String displayName() { return displayName; }
    public String color() { return color; }
    public String configKey() { return configKey; }

    public RingSize larger() {
        int index = ordinal();
        // A lower ordinal means a larger ring: MEDIUM becomes LARGE, and HUGE stays HUGE.
        return index == 0 ? this : values()[index - 1];
    }

    public RingSize smaller() {
        int index = ordinal();
        // Stops at the last constant, so TINY.smaller() returns TINY.
        return index == values().length - 1 ? this : values()[index + 1];
    }
}
