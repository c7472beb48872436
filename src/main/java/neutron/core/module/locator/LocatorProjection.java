/*
 * Turns a target's horizontal offset into a 0..1 screen position, fades it with distance, and
 * names the listener's facing in quarter turns, all from the numbers passed in.
 */
package neutron.core.module.locator;

/**
 * Pure geometry for the locator: screen offset, distance-based opacity and
 * facing labels. It does not query the world.
 */
public final class LocatorProjection {
    private static final String[] CARDINALS = {"S", "W", "N", "E"};
    /**
     * Shares CARDINALS' indices, one per 90 degrees of yaw starting at 0, so a single index picks
     * either label set.
     */
    private static final String[] AXES = {"+Z", "-X", "-Z", "+X"};
    private static final double NEAR_DISTANCE = 8.0;
    private static final double FAR_DISTANCE = 256.0;
    private static final float MIN_OPACITY = 0.2f;

    private LocatorProjection() {
    }

    /**
     * Returns zero for a target directly left, one for directly right, 0.5 for
     * directly ahead, and {@code NaN} behind the listener or at its position.
     * Minecraft yaw counts south as 0 degrees.
     */
    public static float offset(double dx, double dz, float listenerYaw) {
        if (dx == 0.0 && dz == 0.0) return Float.NaN;
        // The bearing follows the yaw convention and IEEEremainder folds the gap into -180..180:
        // bearing 90 with yaw 80 gives delta 10 and offset 100/180, about 0.56.
        double delta = Math.IEEEremainder(
                Math.toDegrees(Math.atan2(-dx, dz)) - listenerYaw, 360.0);
        if (Math.abs(delta) > 90.0) return Float.NaN;
        return (float) ((delta + 90.0) / 180.0);
    }

    /**
     * Opacity stays at 1.0 up to 8 blocks, then falls linearly to 0.2 at
     * 256 blocks and beyond.
     */
    public static float opacity(double distance) {
        double progress = (distance - NEAR_DISTANCE) / (FAR_DISTANCE - NEAR_DISTANCE);
        // Midway, 132 blocks gives progress 124/248 = 0.5 and opacity 1 - 0.8 * 0.5 = 0.6; the
        // clamp holds distances under 8 or over 256 at the ends.
        return 1.0f - (1.0f - MIN_OPACITY) * (float) Math.max(0.0, Math.min(1.0, progress));
    }

    public static String direction(float listenerYaw, boolean coordinateOverlay) {
        // floorMod folds the negatives that % leaves: yaw -100 gives -1.11, rounded to -1, index
        // 3, so "E" or "+X".
        int index = Math.floorMod(Math.round(listenerYaw % 360.0f / 90.0f), CARDINALS.length);
        return (coordinateOverlay ? AXES : CARDINALS)[index];
    }
}
