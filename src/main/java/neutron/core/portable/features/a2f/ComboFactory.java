/*
 * Registers the Combo feature, building each instance from a CombatFeed.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.CombatFeed;

public final class ComboFactory extends A2fFeatures.Factory<CombatFeed> {
    public ComboFactory() {
        super("Combo", CombatFeed.class, (feed, ctx) -> new Combo(feed), null);
    }
}
