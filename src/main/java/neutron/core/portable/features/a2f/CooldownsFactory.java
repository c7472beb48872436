/*
 * Registers the Cooldowns feature, building each instance from an ItemUseFeed.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.ItemUseFeed;

public final class CooldownsFactory extends A2fFeatures.Factory<ItemUseFeed> {
    public CooldownsFactory() {
        super("Cooldowns", ItemUseFeed.class, (port, adapter) -> new Cooldowns(port), null);
    }
}
