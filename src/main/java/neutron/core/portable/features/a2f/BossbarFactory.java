/*
 * Registers the Bossbar feature, building each instance from a BossFeed.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.BossFeed;

public final class BossbarFactory extends A2fFeatures.Factory<BossFeed> {
    public BossbarFactory() {
        super("Bossbar", BossFeed.class, (port, adapter) -> new Bossbar(port), null);
    }
}
