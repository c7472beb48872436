/*
 * Registers the Fast Use feature, building each instance from a UseDelayAccess.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.UseDelayAccess;

public final class FastUseFactory extends A2fFeatures.Factory<UseDelayAccess> {
    public FastUseFactory() {
        super("Fast Use", UseDelayAccess.class, (port, adapter) -> new FastUse(port), null);
    }
}
