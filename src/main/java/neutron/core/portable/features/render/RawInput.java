/*
 * Switches the mouse to raw input while enabled and restores the game's own input on disable.
 * When the port can also scale raw input, the "Use System Acceleration" setting chooses whether the
 * system's pointer acceleration still applies; configure pushes a change at once while enabled.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;

final class RawInput extends RenderFeature {
    private final RawInputAccess port;
    private boolean acceleration;
    private boolean enabled;

    RawInput(RawInputAccess port) {
        super("Raw Input", RawInputAccess.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        // The setting only exists for a scaling port (its catalog row is rewritten to match).
        if (!(port instanceof RawInputScalingAccess)) return;
        acceleration = flag(values, RawInputScalingAccess.SYSTEM_ACCELERATION, false);
        if (enabled) enable();
    }

    @Override
    public void enable() {
        if (port instanceof RawInputScalingAccess scaling) scaling.enable(acceleration);
        else port.enable();
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        port.restore();
    }
}
