/*
 * ARGB colour math shared by the menu, the HUD and the renderer, plus the palette the session
 * builds around the user's accent. Hues are in degrees (0..360) everywhere: accentAt, hueOf and hsv
 * agree, so hueOf(accentAt(h)) gives h back.
 */
package neutron.core.ui.theme;

import java.awt.Color;

import neutron.core.module.settings.ColorSetting;
import neutron.core.portable.ui.UiTheme;

/** The accent palette and the colour helpers every surface draws with. */
public final class Theme {
    private static final int DARK_INK = 0xFF101010;
    private static final int LIGHT_INK = 0xFFFFFFFF;

    private final ColorSetting accent = new ColorSetting("Accent", UiTheme.DEFAULT_ACCENT);

    /** The user's accent, stored as the HUD row's "Accent" setting. */
    public ColorSetting accentSetting() { return accent; }

    public int accent() { return accent.get(); }

    /** Ink drawn on accent-coloured surfaces: dark on a light accent, white on a dark one. */
    public int onAccent() {
        int rgb = accent();
        // Rec. 601 luma; the default accent 0x57E9FF gives about 195, so its ink is dark.
        float luma = 0.299f * (rgb >>> 16 & 255) + 0.587f * (rgb >>> 8 & 255) + 0.114f * (rgb & 255);
        return luma >= 128f ? DARK_INK : LIGHT_INK;
    }

    /** Scales only the alpha byte by an opacity and keeps the RGB bits. */
    public static int fade(int color, float opacity) {
        return Math.round((color >>> 24) * opacity) << 24 | color & 0xFFFFFF;
    }

    /** Interpolates each of the four bytes between two colours. */
    public static int mix(int start, int end, float fraction) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = start >>> shift & 255, b = end >>> shift & 255;
            result |= Math.round(a + (b - a) * fraction) << shift;
        }
        return result;
    }

    /** Replaces the alpha byte: opacity 0.5 gives round(127.5) = 128, i.e. 0x80. */
    public static int alpha(int rgb, float opacity) {
        return Math.round(255 * opacity) << 24 | rgb & 0xFFFFFF;
    }

    /** The alpha byte as a 0..1 fraction. */
    public static float a(int argb) {
        return (argb >>> 24) / 255f;
    }

    /** The opaque, fully saturated and bright colour at the given hue in degrees. */
    public static int accentAt(float hueDegrees) {
        return hsv(hueDegrees, 1f, 1f);
    }

    /** The HSB hue of the colour's RGB bits, in degrees 0..360. */
    public static float hueOf(int rgb) {
        return Color.RGBtoHSB(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, null)[0] * 360f;
    }

    /** An opaque colour from hue in degrees and saturation and value in 0..1. */
    public static int hsv(float hueDegrees, float saturation, float value) {
        return 0xFF000000 | Color.HSBtoRGB(hueDegrees / 360f, saturation, value);
    }
}
