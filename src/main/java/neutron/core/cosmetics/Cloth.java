/*
 * Simulates a hanging chain of 4 to 32 links with a total length of 16, using Verlet integration
 * at fixed 1/120 s steps driven by per-frame motion inputs. Call update once per rendered frame,
 * then read x, y and z for points 0 through the current segment count. Those readings are blended
 * between the last two steps by the leftover time. Point 0 stays at the origin, y runs along the
 * hang direction that gravity pushes toward, and z is kept non-negative. State resets to a
 * straight chain whenever the segment count or player changes, or the timing is implausible.
 */
package neutron.core.cosmetics;

/** Verlet chain simulated at a fixed step. */
public final class Cloth {
    private static final int MAX_SEGMENTS = 32;
    private static final double LENGTH = 16;
    private static final double STEP = 1.0 / 120.0;
    private static final double MAX_GAP = 0.25;
    private static final double DAMPING = 0.96;
    private static final double GRAVITY = 520;

    private final double[] x = new double[MAX_SEGMENTS + 1];
    private final double[] y = new double[MAX_SEGMENTS + 1];
    private final double[] z = new double[MAX_SEGMENTS + 1];
    private final double[] oldX = new double[MAX_SEGMENTS + 1];
    private final double[] oldY = new double[MAX_SEGMENTS + 1];
    private final double[] oldZ = new double[MAX_SEGMENTS + 1];
    private int segments;
    /**
     * Compared by reference, so a different object resets the chain even if it is equal.
     */
    private Object player;
    /**
     * NaN makes the first elapsed value non-finite, which forces a reset on the first update.
     */
    private double lastTime = Double.NaN;
    private double remainder;

    public void update(Frame frame) {
        int count = Math.max(4, Math.min(MAX_SEGMENTS, frame.segments));
        double elapsed = frame.time - lastTime;
        // Time running backward, a gap over 0.25 s, or an invalid dt all reset rather than
        // simulate. dt is only checked here and never drives stepping.
        if (count != segments || player != frame.player || !Double.isFinite(elapsed)
                || elapsed < 0 || elapsed > MAX_GAP || !Double.isFinite(frame.dt) || frame.dt < 0 || frame.dt > MAX_GAP) {
            segments = count;
            player = frame.player;
            remainder = 0;
            for (int i = 0; i <= segments; i++) {
                x[i] = oldX[i] = 0;
                // Old positions equal current ones, so the chain starts at rest. With 4 segments
                // the points sit at y = 0, 4, 8, 12, 16.
                y[i] = oldY[i] = LENGTH * i / segments;
                z[i] = oldZ[i] = 0;
            }
        } else if (elapsed > 0) {
            remainder += elapsed;
            // Advance in fixed steps; the leftover time is used for interpolation.
            while (remainder + 1e-12 >= STEP) {
                remainder -= STEP;
                // Each step is given the time at which it ends, which keeps the ambient wave phase
                // consistent across frames.
                step(frame, frame.time - remainder);
            }
        }
        lastTime = frame.time;
    }

    private void step(Frame frame, double time) {
        double intensity = clamp(frame.intensity, 0, 2);
        double wind = clamp(frame.wind, 0, 2);
        // Turning is folded into the sideways push at a tenth of its value.
        double side = clamp(frame.side + frame.turn * 0.1, -LENGTH, LENGTH);
        double forward = clamp(frame.forward, -LENGTH, LENGTH);
        double lift = clamp(frame.lift, -LENGTH, LENGTH);
        double spacing = LENGTH / segments;
        for (int i = 1; i <= segments; i++) {
            double progress = i / (double) segments;
            double ambient = wind * progress * Math.sin(time * 3.8 - progress * 3.0);
            double sideways = intensity * (-side * 30 + ambient * 8);
            double back = intensity * (forward * 45 + lift * 22 + wind * 8 + ambient * 5);
            double velX = x[i] - oldX[i], velY = y[i] - oldY[i], velZ = z[i] - oldZ[i];
            // Verlet update: the implied velocity (current minus old) loses 4% per step, and
            // acceleration is applied times dt squared.
            double nextX = x[i] + velX * DAMPING + sideways * STEP * STEP;
            double nextY = y[i] + velY * DAMPING + GRAVITY * STEP * STEP;
            double nextZ = z[i] + velZ * DAMPING + back * STEP * STEP;
            oldX[i] = x[i];
            oldY[i] = y[i];
            oldZ[i] = z[i];
            x[i] = nextX;
            y[i] = nextY;
            z[i] = Math.max(0, nextZ);
        }

        // Relaxes link lengths from tail to head over six passes.
        for (int pass = 0; pass < 6; pass++) for (int i = segments; i >= 1; i--) {
            double dx = x[i] - x[i - 1], dy = y[i] - y[i - 1], dz = z[i] - z[i - 1];
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < 1e-9) continue;
            double correction = (1 - spacing / distance) * (i == 1 ? 1 : 0.5);
            x[i] -= dx * correction;
            y[i] -= dy * correction;
            z[i] = Math.max(0, z[i] - dz * correction);
            if (i > 1) {
                x[i - 1] += dx * correction;
                y[i - 1] += dy * correction;
                z[i - 1] = Math.max(0, z[i - 1] + dz * correction);
            }
        }

        // Re-projects each link from its already placed parent to the exact spacing.
        for (int i = 1; i <= segments; i++) {
            double dx = x[i] - x[i - 1], dz = z[i] - z[i - 1];
            // dy is at least a quarter of the horizontal offset, so every link points somewhat
            // along +y and never climbs past its parent.
            double dy = Math.max(y[i] - y[i - 1], Math.hypot(dx, dz) * 0.25);
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident points default to a link straight along +y.
            if (distance < 1e-9) { dx = dz = 0; dy = 1; distance = 1; }
            double scale = spacing / distance;
            x[i] = x[i - 1] + dx * scale;
            y[i] = y[i - 1] + dy * scale;
            z[i] = z[i - 1] + dz * scale;
            if (z[i] < 0) {
                z[i] = 0;
                // Clamped to z = 0: spread the remaining link length over x and y.
                double horizontal = Math.hypot(dx, dy);
                // With the child pinned at z = 0, the z offset equals the parent's z, and the rest
                // of the length goes to x and y. Example: spacing 4 and parent z 2.4 give sqrt(16
                // − 5.76) = 3.2.
                double vertical = Math.sqrt(Math.max(0, spacing * spacing - z[i - 1] * z[i - 1]));
                x[i] = x[i - 1] + (horizontal == 0 ? 0 : dx / horizontal) * vertical;
                y[i] = y[i - 1] + (horizontal == 0 ? 1 : dy / horizontal) * vertical;
            }
        }
    }

    /** Non-finite values become zero. */
    private static double clamp(double value, double minimum, double maximum) {
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : 0;
    }

    private float interpolate(double previous, double current) {
        // Blend factor is leftover time over STEP, in [0, 1). A remainder of 0.00333 s gives 0.4.
        // Right after a reset, old equals current, so the result is exact.
        return (float) (previous + (current - previous) * Math.max(0, remainder / STEP));
    }

    /**
     * Valid for i from 0 to MAX_SEGMENTS, but points beyond the current segment count hold stale
     * values.
     */
    public float x(int i) { return interpolate(oldX[i], x[i]); }
    public float y(int i) { return interpolate(oldY[i], y[i]); }
    public float z(int i) { return interpolate(oldZ[i], z[i]); }
}
