/*
 * Mirrors the Overlay Mod settings from a name-to-value map onto a ScreenOverlayAccess port.
 * configure caches the values and pushes them only while enabled. enable pushes the cache, and
 * disable resets the port to show every overlay at full height and opacity.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.ScreenOverlayAccess;

final class ScreenOverlays extends RenderFeature {
    private final ScreenOverlayAccess port;
    private boolean pumpkin;
    private boolean powderSnow;
    private boolean portal;
    private boolean water;
    private float height = 1f;
    private float opacity = 1f;
    private boolean enabled;

    ScreenOverlays(ScreenOverlayAccess port) {
        super("Overlay Mod", ScreenOverlayAccess.class);
        this.port = port;
    }

    public void configure(Map<String, Object> values) {
        pumpkin = flag(values, "Hide Pumpkin Overlay", false);
        powderSnow = flag(values, "Hide Powder Snow Overlay", false);
        portal = flag(values, "Hide Portal Overlay", false);
        water = flag(values, "Hide Water Overlay", false);
        height = number(values, "Fire Height", 0, 1, .05, 1);
        opacity = number(values, "Fire Opacity", 0, 1, .05, 1);
        // Skipped while disabled, so a settings change cannot override the neutral state that
        // disable left; enable reapplies the cache.
        if (enabled) apply();
    }

    public boolean settingVisible(String name) {
        // Matches the name against each option's setting label; names matching no option stay
        // hidden, and all stay hidden when port is null.
        for (var option : ScreenOverlayAccess.Option.values())
            if (option.setting.equals(name)) return port != null && port.supports(option);
        return false;
    }

    private void apply() {
        port.hidePowderSnow(powderSnow);
        port.hide(pumpkin, portal, water);
        port.fire(height, opacity);
    }

    public void enable() {
        apply();
        enabled = true;
    }

    public void disable() {
        enabled = false;
        port.hidePowderSnow(false);
        port.hide(false, false, false);
        port.fire(1f, 1f);
    }
}
