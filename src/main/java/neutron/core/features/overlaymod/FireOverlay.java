/*
 * Stateless math that lowers and fades the first-person fire overlay from two slider values.
 */
package neutron.core.features.overlaymod;

/** Adjusts the vanilla first-person fire overlay. */
public final class FireOverlay {

    private FireOverlay() {}

    /** Returns the vertical offset lowered according to the height setting. */
    public static float height(float vertical, float setting) {
        // A setting of 1 keeps the offset; 0.5 lowers it by 0.35 and 0 lowers it by 0.7.
        return vertical - (1.0f - setting) * 0.7f;
    }

    /** Multiplies the given alpha by the requested opacity. */
    public static float opacity(float alpha, float setting) {
        return alpha * setting;
    }
}
