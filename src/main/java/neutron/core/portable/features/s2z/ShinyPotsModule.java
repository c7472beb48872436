/*
 * Installs a glint policy on the version port while enabled and removes it on disable.
 */
package neutron.core.portable.features.s2z;

import neutron.core.features.shinypots.PotionGlint;
import neutron.core.module.settings.ModeSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.PotionFoilAccess;

final class ShinyPotsModule extends Feature {
    private static final String REMOVE = "Remove";
    private static final String FORCE_ALL = "Force All";
    private static final String FORCE_SPLASH = "Force Splash";

    private final ModeSetting mode = register(
        new ModeSetting("Glint Mode", new String[]{REMOVE, FORCE_ALL, FORCE_SPLASH}, FORCE_ALL));

    ShinyPotsModule(VersionAdapter adapter) {
        // Declares PotionFoilAccess as a required port, which enable and disable fetch through
        // port.
        super(adapter, "Shiny Pots", new Class<?>[]{PotionFoilAccess.class});
    }

    @Override
    public void enable() {
        // The lambda reads the mode on each call, so later mode changes apply without re-enabling.
        port(PotionFoilAccess.class).policy(splash -> PotionGlint.enabled(mode.get(), splash));
    }

    @Override
    public void disable() {
        port(PotionFoilAccess.class).policy(null);
    }
}
