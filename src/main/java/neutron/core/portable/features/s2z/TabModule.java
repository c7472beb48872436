/*
 * Restyles the player list through a TabStyleAccess policy installed while enabled. The adapter
 * asks the policy on each tab draw whether to show the header, footer and heads, how to fade the
 * background, how far to scale, and how to show each latency: with Numeric Ping the bars become a
 * millisecond number coloured by PingText, otherwise latency returns null and the game's bars stay.
 */
package neutron.core.portable.features.s2z;

import java.util.function.ToIntFunction;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.PingText;
import neutron.core.ui.theme.Theme;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TabStyleAccess;

/** Player list styling with numeric pings. */
final class TabModule extends Feature implements TabStyleAccess.Policy {
    /** Width of the game's ping bars, used when numbers are off and the adapter passes none. */
    private static final int BARS_WIDTH = 10;

    private final BoolSetting header = register(new BoolSetting("Show Header", true));
    private final BoolSetting footer = register(new BoolSetting("Show Footer", true));
    private final BoolSetting heads = register(new BoolSetting("Show Heads", true));
    private final NumberSetting opacity = register(new NumberSetting("Background Opacity", 0, 1, 0.05, 1));
    private final NumberSetting scale = register(new NumberSetting("Scale", 0.5, 1.5, 0.05, 1));
    private final BoolSetting numeric = register(new BoolSetting("Numeric Ping", true));
    private final BoolSetting dynamic = register(new BoolSetting(PingText.DYNAMIC_COLOR, PingText.DEFAULT_DYNAMIC_COLOR));
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final BoolSetting font = register(new BoolSetting("Use Neutron Font", false));

    TabModule(VersionAdapter adapter) {
        super(adapter, "Tab", TabStyleAccess.class);
    }

    @Override public void enable() { port(TabStyleAccess.class).policy(this); }

    @Override public void disable() { port(TabStyleAccess.class).policy(null); }

    @Override public boolean header() { return header.isOn(); }

    @Override public boolean footer() { return footer.isOn(); }

    @Override public boolean allowHeads() { return heads.isOn(); }

    /** The game's background with its alpha scaled by Background Opacity. */
    @Override public int background(int vanilla) { return Theme.fade(vanilla, opacity.getFloat()); }

    @Override public float scale() { return scale.getFloat(); }

    @Override public int layoutWidth(int naturalWidth) { return naturalWidth; }

    /** The widest of the number's text, or the bars' width: style[0] when given. */
    @Override public int pingWidth(int latency, int[] style, ToIntFunction<String> measure) {
        String text = latency(latency);
        return text != null ? measure.applyAsInt(text) : style.length > 0 ? style[0] : BARS_WIDTH;
    }

    @Override public String latency(int latency) {
        return numeric.isOn() ? PingText.value(latency) + PingText.suffix(latency, PingText.DEFAULT_UNIT) : null;
    }

    @Override public int latencyColor(int latency) {
        return PingText.color(latency, 0xFF55FF55, 0xFFAAAAAA, dynamic.isOn());
    }

    @Override public boolean shadow() { return shadow.isOn(); }

    @Override public boolean neutronFont() { return font.isOn(); }
}
