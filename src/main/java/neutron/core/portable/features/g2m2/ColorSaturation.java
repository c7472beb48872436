/*
 * Recolours the world frame. Each frame the settings become a WorldColorAdjustment, whose
 * saturation and colour matrix (null when hue, contrast and brightness are neutral) go to the post
 * effects; a setting of 5 is neutral for saturation, contrast and brightness. clear restores
 * saturation 1 with no matrix.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.render.WorldColorAdjustment;
import neutron.spi.VersionAdapter;

/** World saturation, hue, contrast and brightness. */
final class ColorSaturation extends PostModules.LiveEffect {
    ColorSaturation(VersionAdapter adapter) {
        super(adapter, "Color Saturation");
        define("Saturation", 5);
        define("Hue", 0);
        define("Contrast", 5);
        define("Brightness", 5);
        define("Grayscale", false);
    }

    @Override public void run() {
        WorldColorAdjustment adjustment = WorldColorAdjustment.fromSettings(
                number("Hue", 0.0, 10.0, 0.1), number("Saturation", 0.0, 10.0, 0.1),
                number("Contrast", 0.0, 10.0, 0.1), number("Brightness", 0.0, 10.0, 0.1),
                flag("Grayscale"));
        effects.colorWorld(adjustment.saturation, adjustment.matrix());
    }

    @Override void clear() {
        effects.colorWorld(1f, null);
    }
}
