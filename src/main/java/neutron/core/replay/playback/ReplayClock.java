/*
 * Keeps a replay timeline in nanoseconds that advances by the real time measured between tick
 * calls, multiplied by the current speed. Every public method holds the instance lock. Tick, seek,
 * setPaused and reset all move the real-time reference lastRealNanos, so later ticks measure only
 * from that point. The timeline begins on the first tick, or on an explicit reset or seek.
 */
package neutron.core.replay.playback;

import java.util.function.LongSupplier;

/** Replay timeline that follows real time scaled by a speed factor, and can be paused. */
public final class ReplayClock {
    private final LongSupplier nanoSource;
    private long lastRealNanos;
    private long timeNanos;
    /**
     * Sub-nanosecond remainder of scaled time, carried into the next tick; at speed 0.5 a 3 ns
     * step adds 1 ns and carries 0.5.
     */
    private double fractionalNanos;
    private double speed = 1D;
    private boolean paused;
    private boolean started;

    public ReplayClock() {
        this(System::nanoTime);
    }

    public ReplayClock(LongSupplier nanoSource) {
        this.nanoSource = nanoSource;
        this.lastRealNanos = nanoSource.getAsLong();
    }

    public synchronized void reset() {
        timeNanos = 0L;
        fractionalNanos = 0D;
        lastRealNanos = nanoSource.getAsLong();
        started = true;
        paused = false;
    }

    public synchronized long tick() {
        long now = nanoSource.getAsLong();
        // Before any reset or seek, the first tick starts the timeline at zero instead of
        // crediting the time since construction.
        if (!started) {
            boolean wasPaused = paused;
            reset();
            paused = wasPaused;
            return timeNanos;
        }
        long delta = now - lastRealNanos;
        if (delta <= 0L) {
            return timeNanos;
        }
        lastRealNanos = now;
        // lastRealNanos has already moved, so real time spent paused is consumed and resuming does
        // not jump forward.
        if (paused) {
            return timeNanos;
        }
        double scaled = delta * speed + fractionalNanos;
        long whole = (long) scaled;
        // Saturates at Long.MAX_VALUE rather than overflowing.
        if (whole >= Long.MAX_VALUE - timeNanos) {
            timeNanos = Long.MAX_VALUE;
            fractionalNanos = 0D;
        } else {
            timeNanos += whole;
            fractionalNanos = scaled - whole;
        }
        return timeNanos;
    }

    public synchronized long timeNanos() {
        return timeNanos;
    }

    public synchronized void seek(long nanos) {
        timeNanos = Math.max(0L, nanos);
        fractionalNanos = 0D;
        started = true;
        lastRealNanos = nanoSource.getAsLong();
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void setPaused(boolean paused) {
        if (this.paused == paused) {
            return;
        }
        lastRealNanos = nanoSource.getAsLong();
        this.paused = paused;
    }

    public synchronized double speed() {
        return speed;
    }

    public synchronized void setSpeed(double speed) {
        if (speed <= 0D || Double.isNaN(speed) || Double.isInfinite(speed)) {
            throw new IllegalArgumentException("Speed must be positive and finite: " + speed);
        }
        // Ticks first so the time already elapsed is credited at the old speed.
        if (started && !paused) {
            tick();
        }
        this.speed = speed;
    }
}
