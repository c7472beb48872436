/*
 * Installs a Policy that supplies sky time in ticks and a horizon value for each tick delta.
 */
package neutron.spi.port;

public interface SkyTimeAccess {
    interface Policy {
        double ticks();
        double horizon(double tickDelta);
    }
    void policy(Policy policy);
}
