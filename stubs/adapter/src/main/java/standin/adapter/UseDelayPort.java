/*
 * Stand-in version adapter, not a real one: UseDelayAccess over the stand-in game: lowers the
 * game's pending use delay (4 ticks after each use) to the ceiling.
 */
package standin.adapter;

import neutron.spi.port.UseDelayAccess;

final class UseDelayPort extends Port implements UseDelayAccess {
    UseDelayPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void capDelay(int ceiling) {
        if (mc.rightClickDelay <= ceiling) return;
        say("use delay " + mc.rightClickDelay + " -> " + ceiling);
        mc.rightClickDelay = ceiling;
    }

    @Override
    public String state() {
        return "rightClickDelay=" + mc.rightClickDelay;
    }
}
