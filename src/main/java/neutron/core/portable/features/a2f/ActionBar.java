/*
 * Keeps the port's style in step with this feature's values. Enable marks the feature active and
 * pushes a style, configure pushes again only while active, and disable clears the style with
 * null. Scale, offset and opacity are read with the same bounds and steps as the module's
 * settings.
 */
package neutron.core.portable.features.a2f;

import java.util.Map;

import neutron.core.features.actionbar.ActionBarTransform;
import neutron.spi.port.ActionBarAccess;

/** Action Bar over the port: pushes the configured style while enabled. */
final class ActionBar extends Feature {
    private final ActionBarAccess port;
    private boolean active;

    ActionBar(ActionBarAccess port) {
        super("Action Bar", ActionBarAccess.class);
        this.port = port;
        define("Scale", 1);
        define("Vertical Offset (px)", 0);
        define("Lock to Vanilla Position", false);
        define("Opacity (%)", 100);
        define("Text Shadow", false);
        define("Hide", false);
    }

    @Override
    public void configure(Map<String, Object> values) {
        super.configure(values);
        // Before enable, configuring only stores values, and nothing reaches the port.
        if (active) apply();
    }

    private void apply() {
        boolean locked = on("Lock to Vanilla Position");
        ActionBarTransform transform = ActionBarTransform.resolve(locked,
                number("Scale", 0.25, 5, 0.05),
                number("Vertical Offset (px)", -200, 200, 1));
        // Opacity reaches the port as a fraction, so 75 becomes 0.75.
        port.setStyle(new ActionBarAccess.Style(
                transform.scale, transform.offsetPixels,
                number("Opacity (%)", 0, 100, 1) / 100f,
                on("Text Shadow"), on("Hide")));
    }

    public void enable() {
        active = true;
        apply();
    }

    public void disable() {
        port.setStyle(null);
        active = false;
    }
}
