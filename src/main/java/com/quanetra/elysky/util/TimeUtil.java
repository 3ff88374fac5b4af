package com.quanetra.elysky.util;

import java.util.Locale;

/**
 * Formats race times and longer durations for chat, menus and placeholders.
 */
public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * m:ss.SSS with unbounded minutes; any negative value means "no time". Example: 61234 gives
     * 1:01.234, and -1 gives --:--.---.
     */
    public static String raceTime(long millis) {
        if (millis < 0L) return "--:--.---";
        return String.format(Locale.ROOT, "%d:%02d.%03d", millis / 60_000L, (millis / 1_000L) % 60L, millis % 1_000L);
    }

    /**
     * Whole seconds. Example: 3723000 gives 1h 02m 03s, 125000 gives 2m 05s, 45000 gives 45s;
     * zero or negative gives 0s.
     */
    public static String duration(long millis) {
        long seconds = Math.max(0L, millis / 1_000L);
        long hours = seconds / 3_600L;
        long minutes = (seconds / 60L) % 60L;
        if (hours > 0L) return String.format(Locale.ROOT, "%dh %02dm %02ds", hours, minutes, seconds % 60L);
        if (minutes > 0L) return String.format(Locale.ROOT, "%dm %02ds", minutes, seconds % 60L);
        return String.format(Locale.ROOT, "%ds", seconds);
    }
}
