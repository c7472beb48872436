/*
 * Old Animations: hands the legacy hand renderer its six switches from the settings and lets it
 * advance once per tick. Disable turns every switch off.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.LegacyHandAccess;

/**
 * Sends six on/off switches to the legacy hand port and advances the port once on every tick. The
 * enabled flag records whether the switches are live, so configure resends them through enable
 * only in that state; before that, it just stores them. Disable clears the flag and sends all six
 * switches off.
 */
final class OldAnimations extends RenderFeature {
    private final LegacyHandAccess port;
    private boolean width = true, offsets = true, offhand = true, swings = true, items = true, onTop = true;
    private boolean enabled;

    OldAnimations(LegacyHandAccess port) {
        super("Old Animations", LegacyHandAccess.class);
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> values) {
        width = flag(values, "Old Item Width", true);
        offsets = flag(values, "Old Item Positions", true);
        offhand = flag(values, "Offhand Swing", true);
        swings = flag(values, "Swing While Using", true);
        items = flag(values, "Old First-Person Items", true);
        onTop = flag(values, "Render Hand on Top", true);
        if (enabled) enable();
    }

    @Override
    public void enable() {
        // The arguments go in the port's parameter order, which is the same order configure reads
        // the settings in.
        port.configure(width, offsets, offhand, swings, items, onTop);
        enabled = true;
    }

    @Override
    public void tick() {
        port.tick();
    }

    @Override
    public void disable() {
        // Once this is cleared, a later configure only stores the settings instead of switching
        // them back on.
        enabled = false;
        port.configure(false, false, false, false, false, false);
    }
}
