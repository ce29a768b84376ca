/*
 * Turns a millisecond count into the time text used for elapsed and total times.
 */
package com.MelreTor.AghaniKhalijya;

import java.util.Locale;

/**
 * Formats track times for the player controls.
 */
public final class TimeFormatter {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on; 61000 gives "1:01".
     */
    public static String format(int millis) {
        // Integer division truncates, so 999 gives "0:00". 3725000 gives 3725 s, hours 1 and
        // minutes 62 % 60 = 2, so "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
