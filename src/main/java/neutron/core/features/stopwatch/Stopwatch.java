/*
 * Keeps elapsed time as a banked total of finished runs plus, while running, the live span since
 * the last start, so a reading needs only the caller's current time. toggle, reset and clear
 * change that state. format turns any reading into display text and does not touch an instance.
 */
package neutron.core.features.stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * A two-phase stopwatch: elapsed time accumulates while running and freezes while stopped.
 * Timing is taken in {@link System#nanoTime()} units; pass the same monotonic clock to every
 * method and to {@link #elapsedNanos(long)}.
 */
public final class Stopwatch {

    /** Nanoseconds in one centisecond, the smallest unit the display shows. */
    private static final long NANOS_PER_CENTISECOND = 10_000_000L;

    /**
     * Flipped only by toggle and cleared by clear; it decides whether elapsedNanos adds the live
     * span.
     */
    private boolean running;
    // Elapsed time of all completed runs; while running, the live reading is added on top of this.
    private long accumulated;
    // The instant the current run started, only meaningful while running.
    private long startedAt;

    public boolean isRunning() {
        return running;
    }

    /** Total elapsed nanoseconds as of {@code now}. Frozen once stopped; does not advance. */
    public long elapsedNanos(long now) {
        // Example: accumulated 2 s, startedAt 10 s and now 13 s give 5 s while running, or 2 s
        // once stopped.
        return running ? accumulated + (now - startedAt) : accumulated;
    }

    /** Starts or resumes the stopwatch, or stops it and freezes the current reading. */
    public void toggle(long now) {
        if (running) {
            // This must run before running flips below, so the live span since startedAt is banked
            // into accumulated.
            accumulated = elapsedNanos(now);
        } else {
            // Resuming keeps accumulated and starts a new live span from now.
            startedAt = now;
        }
        running = !running;
    }

    /** Zeroes the elapsed time; the run state is preserved (resetting a running watch keeps it running). */
    public void reset(long now) {
        accumulated = 0L;
        // While running, the live span restarts at zero; while stopped, this value is ignored
        // until toggle sets it again.
        startedAt = now;
    }

    /** Zeroes the elapsed time and stops the stopwatch. */
    public void clear() {
        reset(0L);
        // The startedAt of 0 left by reset is never read, because running is false afterwards.
        running = false;
    }

    /**
     * Formats an elapsed time. {@code withHours} selects {@code hh:mm:ss}; otherwise
     * {@code mm:ss.SS}. Never reads the clock.
     */
    public static String format(long nanos, boolean withHours) {
        // Truncates, so partial seconds are dropped. Example: 83,450,000,000 ns gives 83 s and 1
        // minute, shown as 01:23.45; 3,725 s with hours gives 01:02:05.
        long totalSeconds = TimeUnit.NANOSECONDS.toSeconds(nanos);
        long minutes = totalSeconds / 60L;
        StringBuilder out = new StringBuilder(12);

        if (withHours) {
            appendPadded(out, minutes / 60L);
            out.append(':');
            appendPadded(out, minutes % 60L);
        } else {
            // Without hours, minutes are not wrapped, so an hour or more shows as 60 or more
            // minutes.
            appendPadded(out, minutes);
        }
        out.append(':');
        appendPadded(out, totalSeconds % 60L);
        if (!withHours) {
            out.append('.');
            // Takes centiseconds from the whole reading, then mod 100, giving the hundredths
            // within the current second.
            appendPadded(out, (nanos / NANOS_PER_CENTISECOND) % 100L);
        }
        return out.toString();
    }

    private static void appendPadded(StringBuilder out, long value) {
        // Pads only up to two digits; values of 100 or more print in full.
        if (value < 10L) {
            out.append('0');
        }
        out.append(value);
    }
}
