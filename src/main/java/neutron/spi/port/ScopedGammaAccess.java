/*
 * Adds a scoped override whose Runnable writes back the value setGamma returned when the new gamma
 * was set.
 */
package neutron.spi.port;

public interface ScopedGammaAccess extends GammaAccess {
    default Runnable overrideGamma(double gamma) { double old = setGamma(gamma); return () -> setGamma(old); }
}
