/*
 * Installs itself as the health-indicator policy while enabled. For every living entity the game
 * draws a name for, the adapter asks accepts and then label, and label builds the reading with
 * HealthDisplay from the live settings. A Smooth Bar takes its fill colour from TargetBarStyle;
 * "Interface Accent" uses the default accent, since accent changes reach only the HUD modules.
 */
package neutron.core.portable.features.n2s;

import neutron.core.portable.ui.UiTheme;
import neutron.core.render.health.HealthDisplay;
import neutron.core.render.health.TargetBarStyle;
import neutron.spi.port.HealthIndicatorAccess;

/** Health readings drawn with the names of other entities. */
final class HealthIndicator extends Feature implements HealthIndicatorAccess.Policy {
    private final HealthIndicatorAccess access;

    HealthIndicator(HealthIndicatorAccess access) {
        super("Health Indicator", HealthIndicatorAccess.class);
        this.access = access;
        define("Display Style", HealthDisplay.HEARTS);
        define("Bar Number", "None");
        define(TargetBarStyle.SOURCE, TargetBarStyle.HEALTH);
        define(TargetBarStyle.COLOR, TargetBarStyle.DEFAULT_COLOR);
        define("Color by Health", true);
        define("Scale", 1);
    }

    @Override public void enable() { access.policy(this); }

    @Override public void disable() { access.policy(null); }

    /**
     * Only world frames get a reading, and the game's heart sprites only where the adapter can
     * draw them there.
     */
    @Override public boolean accepts(boolean gameFrame, boolean heartRender) {
        return gameFrame && (heartRender || !HealthDisplay.HEARTS.equals(string("Display Style")));
    }

    @Override public HealthIndicatorAccess.Label label(float actual, float maximum, float absorption) {
        HealthIndicatorAccess.Label label = HealthDisplay.format(string("Display Style"),
                string("Bar Number"), actual, maximum, absorption, on("Color by Health"),
                number("Scale", 0.5, 2, 0.05));
        if (label == null || !HealthDisplay.SMOOTH.equals(label.style)) return label;
        int fill = TargetBarStyle.resolve(string(TargetBarStyle.SOURCE), label.color,
                color(TargetBarStyle.COLOR), UiTheme.DEFAULT_ACCENT);
        return new HealthIndicatorAccess.Label(label.style, label.text, fill, label.scale,
                label.health, label.maximum, label.absorption);
    }
}
