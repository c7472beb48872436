/*
 * Tints the edges of the world frame as health runs low. Each frame DamageVignette turns the
 * health fraction into an opacity, rising towards Max Opacity below Health Threshold and pulsing
 * near death when Pulse is on, and the post effects draw the tint colour at that opacity. clear
 * switches the overlay off.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.render.DamageVignette;
import neutron.spi.VersionAdapter;

/** Low-health world tint. */
final class DamageTint extends PostModules.LiveEffect {
    DamageTint(VersionAdapter adapter) {
        super(adapter, "Damage Tint");
        define("Color", 0xffff0000);
        define("Health Threshold (%)", 50);
        define("Max Opacity (%)", 60);
        define("Pulse", true);
    }

    @Override public void run() {
        float opacity = DamageVignette.opacity(inputs.healthFraction(),
                number("Health Threshold (%)", 5.0, 100.0, 5.0),
                number("Max Opacity (%)", 0.0, 100.0, 1.0) / 100f, flag("Pulse"), System.nanoTime());
        effects.overlayWorld(color("Color"), opacity, opacity > 0f);
    }

    @Override void clear() {
        effects.overlayWorld(0, 0f, false);
    }
}
