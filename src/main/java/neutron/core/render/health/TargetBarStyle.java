/*
 * Creates the two settings that choose the smooth health bar's fill colour and resolves that
 * choice to an ARGB value. The Visibility descriptors show the source choice only when "Display
 * Style" is Smooth Bar, and the colour picker only when the source is Custom. resolve maps the
 * source name to one of three colours that the caller supplies.
 */
package neutron.core.render.health;

import java.util.Collections;

import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.SettingDescriptor;

/** Shared health-bar colour choice. */
public final class TargetBarStyle {
    public static final String SOURCE = "Bar Color Source";
    public static final String COLOR = "Bar Color";
    public static final String HEALTH = "Health Color";
    public static final String CUSTOM = "Custom";
    public static final String ACCENT = "Interface Accent";
    public static final int DEFAULT_COLOR = 0xff55daef;

    private TargetBarStyle() {}

    public static ModeSetting source() {
        // New settings start on the health tint, which matches resolve's fallback.
        ModeSetting setting = new ModeSetting(SOURCE, new String[]{HEALTH, CUSTOM, ACCENT}, HEALTH);
        setting.describe(new SettingDescriptor.Presentation(
                "", "Use the health tint, a custom color, or the current interface accent.",
                "Appearance", Collections.emptyList(),
                new SettingDescriptor.Visibility("Display Style", "Smooth Bar")));
        return setting;
    }

    public static ColorSetting customColor() {
        ColorSetting setting = new ColorSetting(COLOR, DEFAULT_COLOR);
        setting.describe(new SettingDescriptor.Presentation(
                "", "Choose the fill color of the smooth health bar.", "Appearance",
                Collections.emptyList(), new SettingDescriptor.Visibility(SOURCE, CUSTOM)));
        return setting;
    }

    /** @param health the health tint color, used unless the source picks custom or accent. */
    public static int resolve(String source, int health, int custom, int accent) {
        // The comparisons are exact string matches; null or any unknown source falls through to
        // the health tint.
        if (CUSTOM.equals(source)) return custom;
        if (ACCENT.equals(source)) return accent;
        return health;
    }
}
