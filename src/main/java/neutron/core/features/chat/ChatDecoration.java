/*
 * Host-neutral chat decoration maths: the timestamp format, the line background colour and the
 * slide-in progress of a new line.
 */
package neutron.core.features.chat;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Timestamp, background and slide rules for chat lines. */
public final class ChatDecoration {
    private ChatDecoration() {}

    /**
     * Example: twelve-hour with seconds and AM/PM gives "3:07:09 PM"; the 24-hour clock gives
     * "15:07" and never shows AM/PM.
     */
    public static DateTimeFormatter timeFormat(boolean twelveHour, boolean seconds, boolean amPm,
            ZoneId zone) {
        String pattern = (twelveHour ? "h:mm" : "HH:mm") + (seconds ? ":ss" : "")
                + (twelveHour && amPm ? " a" : "");
        return DateTimeFormatter.ofPattern(pattern, Locale.ROOT).withZone(zone);
    }

    /**
     * Keeps the vanilla alpha, which already carries the line's fade and the vanilla chat opacity,
     * scales it by the opacity and takes the configured colour. Example: vanilla 0x80000000,
     * colour 0x102030 and opacity 0.5 give 0x40102030.
     */
    public static int background(int vanillaArgb, int rgb, float opacity) {
        int alpha = Math.round((vanillaArgb >>> 24) * Math.max(0f, Math.min(1f, opacity)));
        return alpha << 24 | rgb & 0xffffff;
    }

    /**
     * Slide-in progress from 0 to 1, easing out. A duration of 0 or less means no animation, so
     * the line is fully in at once. Example: half the duration gives 0.75.
     */
    public static float slide(long elapsedNanos, long durationNanos) {
        if (durationNanos <= 0 || elapsedNanos >= durationNanos) return 1f;
        float t = Math.max(0f, (float) elapsedNanos / durationNanos);
        return t * (2f - t);
    }
}
