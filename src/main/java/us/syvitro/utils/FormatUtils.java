package us.syvitro.utils;

import java.util.Locale;

/** Text for durations and audio format figures shown in the player. */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Hertz as kilohertz, e.g. 44100 -> "44.1 kHz". */
    public static String formatSampleRate(int hertz) {
        return String.format(Locale.US, "%.1f kHz", hertz / 1000f);
    }

    /** Bits per second as kilobits, e.g. 320000 -> "320 kbps". */
    public static String formatBitrate(int bitsPerSecond) {
        return (bitsPerSecond / 1000) + " kbps";
    }
}
