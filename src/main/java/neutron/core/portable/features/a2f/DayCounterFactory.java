/*
 * Registers the Day Counter feature, building each instance from a WorldDayAccess.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.WorldDayAccess;

public final class DayCounterFactory extends A2fFeatures.Factory<WorldDayAccess> {
    public DayCounterFactory() {
        super("Day Counter", WorldDayAccess.class, (port, adapter) -> new DayCounter(port), null);
    }
}
