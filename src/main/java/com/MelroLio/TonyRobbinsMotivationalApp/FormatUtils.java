package com.MelroLio.TonyRobbinsMotivationalApp;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Texts for playback times and download sizes.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * A position in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 95000 gives "1:35".
     */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A duration in seconds, in the same form as formatTime.
     */
    public static String formatDuration(int seconds) {
        return formatTime(seconds * 1000L);
    }

    /**
     * A byte count as whole kilobytes, so that download sizes fit a progress bar's int range.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }

    /**
     * Fills format (two %s) with the bytes so far and the total, as short sizes like "1.2 MB".
     */
    public static String formatProgressMessage(Context context, long progress, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress),
                Formatter.formatShortFileSize(context, total));
    }

    /**
     * Fills format (one %s) with the bytes so far, as a short size.
     */
    public static String formatBytesMessage(Context context, long progress, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, progress));
    }
}
