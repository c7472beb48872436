/*
 * Builds an ARGB color from an RGB value, using the vanilla alpha scaled by an opacity factor.
 */
package neutron.core.features.titles;

public final class TitleColor {
    private TitleColor() {
    }

    public static int fade(int vanillaColor, int rgb, float opacity) {
        int vanillaAlpha = vanillaColor >>> 24;
        int alpha = Math.round(vanillaAlpha * opacity);
        // The unsigned shift keeps the alpha within 0 to 255. For example, alpha 255 at opacity
        // 0.5 rounds 127.5 to 128, and the top byte of rgb is masked away.
        return alpha << 24 | rgb & 0xFFFFFF;
    }
}
