package com.calteto.dangdut.indonesia.full.streaming;

import java.util.Locale;

/**
 * Formats a playback position for the screens' time text.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @return "m:ss", or "h:mm:ss" from one hour up
     */
    public static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
