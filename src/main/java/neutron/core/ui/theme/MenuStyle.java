/*
 * The menu's style model: scale, corner radii and four surfaces, each a colour plus an opacity
 * percentage, with the Modern and Classic presets taken from UiTheme. The preset is "Modern",
 * "Classic" or "Custom"; base is the preset a custom style started from, and Classic layout
 * follows it.
 */
package neutron.core.ui.theme;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.ui.UiTheme;

/** Visual settings of the Neutron menu, saved by name in the gui style section. */
public final class MenuStyle {
    private static final String MODERN = "Modern", CLASSIC = "Classic", CUSTOM = "Custom";

    /** A surface colour: RGB from a colour setting, alpha from an opacity percentage. */
    public static final class Surface {
        public final ColorSetting color;
        public final NumberSetting opacity;

        Surface(String name) {
            color = new ColorSetting(name + " color", 0);
            opacity = new NumberSetting(name + " opacity (%)", 0, 100, 1, 100);
        }

        /** Opacity 22 % gives round(56.1) = 56, i.e. alpha 0x38. */
        public int argb() {
            return Theme.alpha(color.get(), opacity.getFloat() / 100f);
        }

        void restore(int argb) {
            color.set(0xFF000000 | argb & 0xFFFFFF);
            opacity.set((double) Math.round((argb >>> 24) * 100f / 255f));
        }
    }

    public final BoolSetting autoScale = new BoolSetting("Auto scale", true);
    public final NumberSetting scale = new NumberSetting("Menu scale", 0.5, 2.5, 0.05, 1);
    public final NumberSetting windowRadius = new NumberSetting("Window radius", 0, 24, 1, 14);
    public final NumberSetting tileRadius = new NumberSetting("Tile radius", 0, 24, 1, 9);
    public final Surface scrim = new Surface("Scrim");
    public final Surface window = new Surface("Window");
    public final Surface tile = new Surface("Tile");
    public final Surface border = new Surface("Tile border");
    /** Saved on its own gui key and listed by the menu itself, so it stays out of {@link #settings}. */
    public final BoolSetting reopenModuleSettings = new BoolSetting("Reopen module settings", false);

    /** The style settings in menu order; autoScale is the only toggle. */
    public final List<Setting<?>> settings = Collections.unmodifiableList(Arrays.asList(
            autoScale, scale, windowRadius, tileRadius,
            scrim.color, scrim.opacity, window.color, window.opacity,
            tile.color, tile.opacity, border.color, border.opacity));

    private String preset = MODERN;
    private String base = MODERN;

    public MenuStyle() {
        restorePreset(MODERN, null);
    }

    /**
     * Sets every style setting to a preset's values. preset and base are saved values: "Custom"
     * restores its base, and anything unknown counts as Modern.
     */
    public void restorePreset(Object preset, Object base) {
        boolean custom = CUSTOM.equals(preset);
        this.base = CLASSIC.equals(custom ? base : preset) ? CLASSIC : MODERN;
        this.preset = custom ? CUSTOM : this.base;
        UiTheme theme = CLASSIC.equals(this.base) ? UiTheme.CLASSIC : UiTheme.MODERN;
        autoScale.set(autoScale.defaultValue());
        scale.set(scale.defaultValue());
        windowRadius.set((double) theme.windowRadius);
        tileRadius.set((double) theme.tileRadius);
        scrim.restore(theme.scrim);
        window.restore(theme.window);
        tile.restore(theme.tile);
        border.restore(theme.border);
    }

    public String preset() { return preset; }

    public String base() { return base; }

    /** A manual edit: the style becomes Custom and base keeps the preset it left. */
    public void markCustom() {
        if (!CUSTOM.equals(preset)) base = preset;
        preset = CUSTOM;
    }

    public boolean isClassic() { return CLASSIC.equals(base); }
}
