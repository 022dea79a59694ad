/*
 * Turns a millisecond count into a clock-style string, with minutes and seconds padded to two
 * digits after the leading field.
 */
package com.music.HimmatSandhuSongs;

import java.util.Locale;

public class TimeFormatter {
    /**
     * "m:ss", or "h:mm:ss" from one hour on. Example: 61000 gives "1:01", 3723000 "1:02:03".
     */
    public static String format(int ms) {
        // Integer division drops leftover milliseconds: 59999 gives 59 seconds, so "0:59"; hours
        // have no upper cap.
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
