/*
 * Overrides the vanilla glint answer by the chosen mode, asking PotionGlint for the result and the
 * render access for splash checks.
 */
package neutron.core.module.mods.shinypots;

import neutron.core.features.shinypots.PotionGlint;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;

/**
 * Controls potion stack glint.
 */
public final class ShinyPotsModule extends Module {
    private static final String REMOVE = "Remove";
    private static final String FORCE_ALL = "Force All";
    private static final String FORCE_SPLASH = "Force Splash";

    private final ModeSetting mode = register(new ModeSetting("Glint Mode", new String[]{REMOVE, FORCE_ALL, FORCE_SPLASH}, FORCE_ALL));

    private final RenderAccess.ShinyPots access;

    /** Creates the module. */
    public ShinyPotsModule(GameAccess game, RenderAccess.ShinyPots access) {
        super(game, "Shiny Pots", "Remove potion glint, or force it on all potions or splash potions.", Category.RENDER);
        this.access = access;
    }

    /** Applies the configured glint policy to a potion stack. */
    public boolean hasGlint(boolean vanilla, Object stack) {
        if (isEnabled() == false) {
            return vanilla;
        }
        String selected = mode.get();
        // Force Splash needs the access to test splash, so without one the vanilla answer stands.
        if (FORCE_SPLASH.equals(selected) && access == null) {
            return vanilla;
        }
        // A mode outside the three known names keeps the vanilla answer rather than falling to
        // false.
        if (REMOVE.equals(selected) == false && FORCE_ALL.equals(selected) == false && FORCE_SPLASH.equals(selected) == false) {
            return vanilla;
        }
        // Splash is only queried under Force Splash, where access is non-null; a null stack counts
        // as not splash.
        boolean splash = FORCE_SPLASH.equals(selected) && stack != null && access.isSplash(stack);
        // E.g. Remove gives false, Force All true.
        return PotionGlint.enabled(selected, splash);
    }
}
