/*
 * Sends the tint settings to the version port as one packed ARGB colour plus the armour flag, and
 * clears the tint on restore.
 */
package neutron.core.portable.features.g2m;

import neutron.core.features.hitcolor.HitTint;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mHitColor;

final class HitColor extends VisualFeature<G2mHitColor> {

    HitColor(VersionAdapter adapter) {
        super("Hit Color", adapter, G2mHitColor.class);
        define("Color", 0xFF990000);
        define("Opacity", 40);
        define("Color Armor", true);
    }

    @Override
    void apply() {
        // The bounds 0 and 100 match the percentage scale HitTint expects.
        HitTint tint = HitTint.fromSettings(color("Color"), integer("Opacity", 0, 100));
        port.setTint(tint.argb(), flag("Color Armor"));
    }

    @Override
    void restore() {
        port.clearTint();
    }
}
