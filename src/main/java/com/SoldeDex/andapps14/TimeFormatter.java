package com.SoldeDex.andapps14;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback positions and download progress.
 */
public class TimeFormatter {

    /** A position in milliseconds as m:ss, or h:mm:ss from one hour; "0:00" below zero. */
    public static String formatTime(int millis) {
        // For example, 3,725,000 ms is 3725 s: 1 hour, 2 minutes and 5 seconds, shown as 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format("%d:%02d", minutes, seconds % 60);
    }

    /** The format filled with the bytes done and the total, as file sizes. */
    public static String formatBytesProgress(Context context, long done, long total, String format) {
        // The format needs two slots: done first, then total.
        return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
    }

    /** The format filled with the bytes done, as a file size (the total is unknown). */
    public static String formatBytesProgress(Context context, long done, String format) {
        return String.format(format, Formatter.formatFileSize(context, done));
    }

    /** A byte count in KiB, so a ProgressBar's int holds it; done and total use the same scale. */
    public static int scaleBytes(long bytes) {
        // Integer division drops the remainder, so 1,500 bytes scale to 1. Counts up to about 2
        // TiB fit the int.
        return (int) (bytes / 1024);
    }
}
