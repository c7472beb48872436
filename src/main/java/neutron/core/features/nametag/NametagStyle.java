/*
 * Pure boolean and bit rules that both nametag front ends call, so the module and the portable
 * feature decide visibility, background alpha and own color the same way.
 */
package neutron.core.features.nametag;

/** Pure nametag presentation rules shared by the nametag module and the portable nametag feature. */
public final class NametagStyle {
    private NametagStyle() {
    }

    public static boolean hidden(boolean all, boolean f1Button, boolean f1Hidden) {
        return all || f1Button && f1Hidden;
    }

    public static boolean ownVisible(
            boolean enabled,
            boolean canRender,
            boolean hideWithPassenger,
            boolean hasPassenger
    ) {
        return enabled && canRender && !(hideWithPassenger && hasPassenger);
    }

    public static float alpha(float vanillaAlpha, boolean customBackground, float opacity) {
        return customBackground ? vanillaAlpha * opacity : 0;
    }

    public static int withRgb(int vanillaArgb, int rgb) {
        // Keeps the alpha byte of vanillaArgb and takes the low 24 bits from rgb, so 0x80123456
        // with 0xFFAABBCC gives 0x80AABBCC.
        return vanillaArgb & 0xFF000000 | rgb & 0x00FFFFFF;
    }
}
