/*
 * Turns a position in milliseconds into a clock-style string for player displays.
 */
package com.mivorio.dev794332.app950522;

import java.util.Locale;

/** Formats a playback time. */
final class TimeFormat {

    private TimeFormat() {}

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int millis) {
        // Negative input shows as 0:00 and partial seconds are dropped. For example, 3725999 ms
        // gives 3725 s, shown as "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
