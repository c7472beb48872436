/*
 * Horse Stats: reads the targeted horse from the port each frame and shows its maximum health in
 * hearts, its speed in blocks per second and its jump height in blocks, as label and value
 * columns. Nothing is drawn without a target.
 */
package neutron.core.portable.features.g2m;

import java.util.Locale;

import neutron.core.ui.hud.HudLayout;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mHorse;

/** Portable HUD with the targeted horse's stats. */
final class HorseStats extends HudFeature<G2mHorse> {

    HorseStats(VersionAdapter adapter) {
        super("Horse Stats", adapter, G2mHorse.class, HudLayout.Anchor.LEFT, 24, 60, 4, 55, Plate.STANDARD,
                "{label}: {value}");
    }

    @Override boolean columns() { return true; }

    @Override void collect() {
        G2mHorse.Stats stats = port.target();
        if (stats == null) return;
        int color = color("Color");
        // Two health points make a heart; the movement attribute converts to blocks per second as
        // for every walking entity (0.1 is 4.317 blocks/s).
        row("Health", String.format(Locale.ROOT, "%.1f hearts", stats.health / 2), color);
        row("Speed", String.format(Locale.ROOT, "%.2f blocks/s", stats.movementSpeed * 43.17), color);
        row("Jump", String.format(Locale.ROOT, "%.2f blocks", jumpHeight(stats.jumpStrength)), color);
    }

    /** The height a jump of the given strength reaches, fitted to the game's jump physics. */
    static double jumpHeight(double strength) {
        return -0.1817584952 * strength * strength * strength + 3.689713992 * strength * strength
            + 2.128599134 * strength - 0.343930367;
    }
}
