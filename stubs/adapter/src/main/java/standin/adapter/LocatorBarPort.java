/*
 * Stand-in port, not a real one: LocatorBarAccess. The stand-in game draws no locator bar of its
 * own, so suppression is only kept and printed.
 */
package standin.adapter;

import neutron.spi.port.LocatorBarAccess;

final class LocatorBarPort extends Port implements LocatorBarAccess {
    private boolean suppressed;

    LocatorBarPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void suppress(boolean suppressed) {
        this.suppressed = suppressed;
        say("suppress " + suppressed);
    }
}
