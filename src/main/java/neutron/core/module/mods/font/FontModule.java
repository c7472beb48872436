/*
 * Offers a font family choice as a render-category module, and reports the chosen family only
 * while the module is enabled, otherwise "Neutron".
 */
package neutron.core.module.mods.font;

import java.util.Collections;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.render.SystemFonts;

public final class FontModule extends Module {
    private final ModeSetting family;

    public FontModule(GameAccess game) {
        super(game, "Font", "Choose the font for Neutron text.", Category.RENDER);
        // Load the system font list up front when running inside the game.
        if (game != null) SystemFonts.choices();
        // The option list is passed as a method reference, not a computed list; without a game it
        // comes from builtinChoices instead of choices.
        family = register(new ModeSetting("Font Family", game == null ? SystemFonts::builtinChoices : SystemFonts::choices, "Neutron"));
        family.describe(new SettingDescriptor.Presentation("", "Enable Font to use this family. Missing glyphs use an available fallback.", "", Collections.emptyList(), null));
    }

    public String selectedFamily() {
        // While disabled this returns "Neutron" even if another family is stored in the setting.
        return isEnabled() ? family.get() : "Neutron";
    }
}
