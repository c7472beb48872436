/*
 * Registers Freelook for OrbitCameraAccess ports, building it from each port and its adapter's
 * input backend.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.OrbitCameraAccess;

public final class FreelookFactory extends A2fFeatures.Factory<OrbitCameraAccess> {
    public FreelookFactory() {
        super("Freelook", OrbitCameraAccess.class,
                (port, adapter) -> new Freelook(port, adapter.input()), null);
    }
}
