/*
 * Registers the F3 Display feature, building each instance from a DebugRowsAccess.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.DebugRowsAccess;

public final class DebugRowsFactory extends A2fFeatures.Factory<DebugRowsAccess> {
    public DebugRowsFactory() {
        super("F3 Display", DebugRowsAccess.class, (port, adapter) -> new DebugRows(port), null);
    }
}
