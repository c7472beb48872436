/*
 * Adds a choice of OS acceleration, and plain enable delegates to it with acceleration off.
 */
package neutron.spi.port;

public interface RawInputScalingAccess extends RawInputAccess {
    String SYSTEM_ACCELERATION = "Use System Acceleration";
    @Override default void enable() { enable(false); }
    void enable(boolean osAcceleration);
}
