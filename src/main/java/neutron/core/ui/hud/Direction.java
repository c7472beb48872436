/*
 * Converts yaw angles to cardinals and bearings, and normalises or wraps degree values.
 */
package neutron.core.ui.hud;

/**
 * Yaw and compass helpers. East is positive X and South is positive Z, so
 * -Z is North.
 */
public final class Direction {
    private static final String[] CARDINALS = {"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

    private Direction() {
    }

    /** The cardinal a yaw faces: 0 South, 90 West, 180 North, 270 East. */
    public static String cardinal(float yaw) {
        // Yaw 350 gives 350 / 45 = 7.78, which rounds to 8; the modulo wraps it to 0, South.
        int index = (Math.round(normalize(yaw) / 45F)) % 8;
        return CARDINALS[index];
    }

    /** The compass bearing the player faces: 0 North, 90 East; the yaw plus one half turn. */
    public static float bearing(float yaw) {
        return normalize(yaw + 180F);
    }

    public static float normalize(float degrees) {
        float normalized = degrees % 360F;
        // Java's % keeps the dividend's sign, so -30 stays -30 and is shifted here to 330.
        return normalized < 0F ? normalized + 360F : normalized;
    }

    /** Wraps an angle to the range (-180, 180]. */
    public static float wrapDegrees(float degrees) {
        float normalized = normalize(degrees);
        // 270 becomes -90, and 180 stays 180.
        return normalized > 180F ? normalized - 360F : normalized;
    }
}
