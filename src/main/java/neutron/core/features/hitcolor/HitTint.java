/*
 * Turns a colour setting and a percentage opacity into the two forms callers use: per-channel
 * floats in 0..1 and one packed ARGB int, each worked out on every call from the stored values.
 */
package neutron.core.features.hitcolor;

/**
 * The hurt-flash tint, described from the user's settings. The configuration is
 * normalised once here and each caller asks only for the shape it needs: normalised
 * float components or one packed ARGB word.
 */
public final class HitTint {

    private final int rgb;
    private final float opacityPercent;

    private HitTint(int rgb, float opacityPercent) {
        // Only the low 24 bits are kept, so an alpha byte passed in (as in 0xFF990000) is dropped
        // and argb() can put the opacity there instead.
        this.rgb = rgb & 0xFFFFFF;
        this.opacityPercent = opacityPercent;
    }

    /** @param opacityPercent the opacity as a percentage, exactly as the setting stores it */
    public static HitTint fromSettings(int rgb, float opacityPercent) {
        return new HitTint(rgb, opacityPercent);
    }

    public float red() { return ((rgb >>> 16) & 0xFF) / 255.0F; }

    public float green() { return ((rgb >>> 8) & 0xFF) / 255.0F; }

    public float blue() { return (rgb & 0xFF) / 255.0F; }

    /** The opacity as a 0..1 fraction. */
    public float opacity() { return opacityPercent / 100.0F; }

    /**
     * The colour packed as {@code 0xAARRGGBB}: the opacity becomes the alpha byte and
     * the colour sits in the low three bytes.
     */
    public int argb() {
        // Example: 40 percent gives 40 * 255 / 100 = 102 (0x66), so colour 0x990000 packs as
        // 0x66990000.
        int alpha = Math.round(opacityPercent * 255.0F / 100.0F);
        return (alpha << 24) | rgb;
    }
}
