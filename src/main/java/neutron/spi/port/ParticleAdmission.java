/*
 * Port that installs a boolean supplier deciding whether particles are admitted.
 */
package neutron.spi.port;

import java.util.function.BooleanSupplier;

public interface ParticleAdmission {
    void setAdmission(BooleanSupplier admission);
}
