/*
 * The zoom divisor maths: target picks the divisor the camera should reach, from the held key and
 * the amount plus any scroll offset kept inside the allowed range, and smooth moves the current
 * divisor toward it, either at once or eased by the frame time.
 */
package neutron.core.features.zoom;

/** Zoom divisor target and easing. */
public final class ZoomMath {
    /**
     * Per-second rate of the easing: after 0.1 s about 63% of the remaining distance is covered.
     */
    private static final double RATE = 10.0;

    private ZoomMath() {}

    /** Divisor to reach: 1 (no zoom) while the key is up, else amount + offset within min..max. */
    public static double target(boolean held, double amount, double offset, double min, double max) {
        if (!held) return 1.0;
        return Math.max(min, Math.min(max, amount + offset));
    }

    /** Next divisor after deltaSeconds; without smoothing the target is reached at once. */
    public static double smooth(double current, double target, double deltaSeconds, boolean smooth) {
        if (!smooth || !Double.isFinite(current)) return target;
        double next = current + (target - current) * (1.0 - Math.exp(-RATE * Math.max(0.0, deltaSeconds)));
        // Snaps the last thousandth so the divisor settles exactly on the target.
        return Math.abs(target - next) < 1.0E-3 ? target : next;
    }
}
