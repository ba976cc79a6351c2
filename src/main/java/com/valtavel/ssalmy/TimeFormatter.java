/*
 * Uses integer division, so leftover milliseconds are dropped: 1999 gives "0:01".
 */
package com.valtavel.ssalmy;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives
 * "1:05" and 3725000 gives "1:02:05".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits; minutes are taken modulo 60, so 3725 seconds gives 62
            // % 60 = 2.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
