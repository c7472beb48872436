/*
 * Checks Theme's colour helpers against fixed ARGB values. Whole-degree hues must survive a round
 * trip through both Theme.hueOf and AWT's Color.RGBtoHSB. The hsv helper takes degrees and drives
 * ColorSetting's hue, the channel helpers scale alpha or blend all four channels, and a Theme's
 * on-accent colour changes with its accent.
 */
package neutron.core.ui.theme;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

import neutron.core.module.settings.ColorSetting;

class ThemeTest {
    @Test
    void accentHuesRoundTripLikeTheMenuSlider() {
        // Hue 0 must give opaque pure red, and every hue must keep alpha at 0xFF.
        assertEquals(0xFFFF0000, Theme.accentAt(0f));
        for (int degrees = 0; degrees < 360; degrees++) {
            int color = Theme.accentAt(degrees);
            assertEquals(0xFF, color >>> 24);
            // Rounding and then taking modulo 360 lets a hue read back as 360 still match degree
            // 0.
            assertEquals(degrees, Math.round(Theme.hueOf(color)) % 360);
            // The Interface page reads the slider back through AWT's HSB hue.
            float[] hsb = Color.RGBtoHSB(color >>> 16 & 255, color >>> 8 & 255, color & 255, null);
            assertEquals(degrees, Math.round(hsb[0] * 360f) % 360);
        }
    }

    @Test
    void hsvTakesDegreesAndDrivesColorSettingHue() {
        // At 120° with saturation and value 0.5, the largest channel is 0.5 * 255 ≈ 0x80 and the
        // others 0.25 * 255 ≈ 0x40. Value 0 gives black whatever the hue.
        assertEquals(0xFF408040, Theme.hsv(120f, .5f, .5f));
        assertEquals(0xFF000000, Theme.hsv(300f, 1f, 0f));
        ColorSetting setting = new ColorSetting("Accent", 0);
        setting.setHue(200f);
        assertEquals(200f, setting.hue(), 0.5f);
        // setHue must leave the colour fully saturated, read through AWT's saturation at index 1.
        assertEquals(1f, Color.RGBtoHSB(setting.get() >>> 16 & 255, setting.get() >>> 8 & 255,
                setting.get() & 255, null)[1], 1e-6f);
    }

    @Test
    void channelArithmetic() {
        // fade scales the existing alpha (0x80 * 0.5 = 0x40), while alpha replaces it with the
        // factor of 255 (0x80).
        assertEquals(0x40123456, Theme.fade(0x80123456, .5f));
        assertEquals(0x80123456, Theme.alpha(0xFF123456, .5f));
        assertEquals(128 / 255f, Theme.a(0x80FFFFFF), 1e-6f);
        // mix blends alpha too, so halfway from 0 to 0xFF gives 0x80; amount 1 returns the second
        // colour unchanged.
        assertEquals(0x80804000, Theme.mix(0x00000000, 0xFFFF8000, .5f));
        assertEquals(0xFFFF8000, Theme.mix(0x00000000, 0xFFFF8000, 1f));
    }

    @Test
    void onAccentContrastsWithTheAccent() {
        Theme theme = new Theme();
        assertEquals(0xFF57E9FF, theme.accent());
        assertEquals(0xFF101010, theme.onAccent());
        // A six-digit hex string gives an opaque accent, and the dark blue makes onAccent switch
        // from near-black to white.
        theme.accentSetting().fromJson("#0000FF");
        assertEquals(0xFF0000FF, theme.accent());
        assertEquals(0xFFFFFFFF, theme.onAccent());
    }
}
