/*
 * GUI Scale: while enabled, sets the host's GUI scale on each axis from Horizontal Scale and
 * Vertical Scale; restore sends 0 on both axes, which hands the scale back to the game's own
 * option.
 */
package neutron.core.portable.features.g2m;

import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mGuiScale;

/** A fixed GUI scale per axis. */
final class GuiScale extends VisualFeature<G2mGuiScale> {

    GuiScale(VersionAdapter adapter) {
        super("GUI Scale", adapter, G2mGuiScale.class);
        define("Horizontal Scale", 2);
        define("Vertical Scale", 2);
    }

    @Override void apply() { port.setScales(integer("Horizontal Scale", 1, 6), integer("Vertical Scale", 1, 6)); }

    @Override void restore() { port.setScales(0, 0); }
}
