/*
 * Keeps the distance of the most recent attack together with the world object it was measured in
 * and the time it was recorded. Callers record samples, read the value back while it is fresh, and
 * format it as text. The distance is the straight-line gap from an eye point to the nearest point
 * of an axis-aligned box.
 */
package neutron.core.features.reachdisplay;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Last-attack reach measurement that expires after a timeout or when the world changes. */
public final class ReachReading {
    private Object world;
    private long recordedAt;
    private double distance = Double.NaN;

    // Each valid sample replaces the previous reading; samples without a world or with a non-finite distance are ignored.
    public void record(Object sampledWorld, long nanos, double sampledDistance) {
        if (sampledWorld == null || !Double.isFinite(sampledDistance)) return;
        world = sampledWorld;
        recordedAt = nanos;
        distance = sampledDistance;
    }

    public void clear() {
        world = null;
        distance = Double.NaN;
    }

    public void clearIfWorldChanged(Object current) {
        if (world != current) clear();
    }

    public double current(Object current, long nanos, long staleAfterNanos) {
        clearIfWorldChanged(current);
        // After a clear the stored distance is NaN, so NaN comes back whatever the time. Otherwise
        // age is compared to the limit: recorded at 0, read at 4e9 with a limit of 5e9 returns the
        // distance, and at 5e9 returns NaN.
        return nanos - recordedAt < staleAfterNanos ? distance : Double.NaN;
    }

    public static String format(double distance, int decimals, boolean reversed) {
        String value = Double.isNaN(distance) ? "--"
            : BigDecimal.valueOf(distance).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
        // Callers split the result on its single space to get the number back, so the space
        // between value and unit must stay.
        return reversed ? "blocks " + value : value + " blocks";
    }

    // Distance from the eye to the nearest point of the target's hit box.
    public static double distance(double eyeX, double eyeY, double eyeZ,
                                  double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double dx = outside(eyeX, minX, maxX);
        double dy = outside(eyeY, minY, maxY);
        double dz = outside(eyeZ, minZ, maxZ);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double outside(double value, double min, double max) {
        // Per-axis gap, or zero when inside the range: value 5 against 1..3 gives max(0, max(-4,
        // 2)) = 2, and value 2 gives 0, so an eye inside the box measures 0.
        return Math.max(0, Math.max(min - value, value - max));
    }
}
