/*
 * Fast Use: every tick while enabled, lowers the host's pending item-use delay to Delay (ticks),
 * so held use repeats at most that many ticks apart (the host's own delay is 4).
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.UseDelayAccess;

/** Fast Use — a ceiling on the right-click use delay. */
final class FastUse extends Feature {
    private final UseDelayAccess port;

    FastUse(UseDelayAccess port) {
        super("Fast Use", UseDelayAccess.class);
        this.port = port;
        define("Delay (ticks)", 0);
    }

    @Override public void tick() { port.capDelay((int) number("Delay (ticks)", 0, 4, 1)); }
}
