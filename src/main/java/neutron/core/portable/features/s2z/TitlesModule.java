/*
 * Provides the title settings as a TitleStyleAccess policy that the version adapter's port reads
 * while it renders titles, instead of drawing any text itself. enable installs this instance as
 * the port's policy and disable clears it with null, so the settings apply only while the feature
 * is enabled. The port asks for the color of each title or subtitle and for the scale, pixel
 * offset and shadow flag.
 */
package neutron.core.portable.features.s2z;

import neutron.core.features.titles.TitleColor;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TitleStyleAccess;

final class TitlesModule extends Feature implements TitleStyleAccess.Policy {
    private final NumberSetting scale =
            register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1.0));
    private final NumberSetting offset =
            register(new NumberSetting("Vertical Offset (px)", -200.0, 200.0, 1.0, 0.0));
    private final NumberSetting opacity =
            register(new NumberSetting("Opacity", 0.0, 1.0, 0.01, 1.0));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final BoolSetting hideTitle = register(new BoolSetting("Hide Titles", false));
    private final BoolSetting hideSubtitle = register(new BoolSetting("Hide Subtitles", false));
    private final ColorSetting titleColor = register(new ColorSetting("Title Color", 0xFFFFFF));
    private final ColorSetting subtitleColor = register(new ColorSetting("Subtitle Color", 0xFFFFFF));

    TitlesModule(VersionAdapter adapter) {
        super(adapter, "Titles", TitleStyleAccess.class);
    }

    @Override
    public void enable() {
        port(TitleStyleAccess.class).policy(this);
    }

    @Override
    public void disable() {
        port(TitleStyleAccess.class).policy(null);
    }

    @Override
    public int color(boolean subtitle, int vanilla) {
        // A hidden kind returns 0, meaning zero alpha and no RGB, and the port receives that value
        // as the color.
        if ((subtitle ? hideSubtitle : hideTitle).isOn()) {
            return 0;
        }
        // Same blend as elsewhere: vanilla alpha times opacity, with the chosen RGB in the low 24
        // bits.
        return TitleColor.fade(
                vanilla,
                subtitle ? subtitleColor.get() : titleColor.get(),
                opacity.getFloat());
    }

    /**
     * Returns the raw setting, and the port decides how to apply it.
     */
    @Override public float scale() {
        return scale.getFloat();
    }

    @Override public float offsetPixels() {
        return offset.getFloat();
    }

    @Override public boolean shadow() {
        return shadow.isOn();
    }
}
