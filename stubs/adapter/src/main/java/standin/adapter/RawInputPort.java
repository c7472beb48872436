/*
 * Stand-in version adapter, not a real one: the mouse's raw input. Enabled, mouse deltas reach the
 * camera as the device reports them, with or without the system's pointer acceleration; restored,
 * the game reads the system pointer again.
 */
package standin.adapter;

import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RawInputScalingAccess;

final class RawInputPort extends Port implements RawInputAccess, RawInputScalingAccess {
    private boolean raw, systemAcceleration;

    RawInputPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void enable(boolean osAcceleration) {
        raw = true;
        systemAcceleration = osAcceleration;
        say("raw mouse on, system acceleration " + (osAcceleration ? "on" : "off"));
    }

    @Override
    public void restore() {
        raw = false;
        systemAcceleration = false;
        say("raw mouse off, system pointer");
    }
}
