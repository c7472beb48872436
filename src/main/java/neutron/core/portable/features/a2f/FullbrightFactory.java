/*
 * Registers the Fullbright feature, building each instance from an OwnedGammaAccess.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.OwnedGammaAccess;

public final class FullbrightFactory extends A2fFeatures.Factory<OwnedGammaAccess> {
    public FullbrightFactory() {
        super("Fullbright", OwnedGammaAccess.class, (port, adapter) -> new Fullbright(port), null);
    }
}
