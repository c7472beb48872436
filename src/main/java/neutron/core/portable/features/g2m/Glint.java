/*
 * Glint Colorizer: while enabled this feature is the glint port's Style, so the host reads the
 * colour, speed, scale and visibility live from the settings; restore hands the glint back with
 * null. color keeps the alpha of the host's own colour (high) and, with Chroma, cycles the hue
 * once every 3000 units of the host's glint clock (frame, in milliseconds).
 */
package neutron.core.portable.features.g2m;

import java.awt.Color;

import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mGlint;

/** Enchantment glint colour, speed and scale. */
final class Glint extends VisualFeature<G2mGlint> implements G2mGlint.Style {

    Glint(VersionAdapter adapter) {
        super("Glint Colorizer", adapter, G2mGlint.class);
        define("Color", 0xFF8040CC);
        define("Chroma", false);
        define("Color GUI Items", true);
        define("Speed", 1);
        define("Scale", 1);
        define("Hide Glint", false);
    }

    @Override void apply() { port.setStyle(this); }

    @Override void restore() { port.setStyle(null); }

    @Override public boolean visible() { return !flag("Hide Glint"); }

    @Override public int color(boolean gui, int high, long frame) {
        // Items drawn in screens keep the host's colour unless Color GUI Items is on.
        if (gui && !flag("Color GUI Items")) return high;
        int rgb = flag("Chroma") ? Color.HSBtoRGB(Math.floorMod(frame, 3000L) / 3000f, 0.7f, 1f) : color("Color");
        return high & 0xFF000000 | rgb & 0x00FFFFFF;
    }

    @Override public double speed() { return number("Speed", 0, 5, 0.1); }

    @Override public double scale() { return number("Scale", 0.25, 4, 0.05); }
}
