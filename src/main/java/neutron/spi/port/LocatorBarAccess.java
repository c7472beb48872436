/*
 * Port that turns suppression of the locator bar on or off.
 */
package neutron.spi.port;

public interface LocatorBarAccess {
    void suppress(boolean suppressed);
}
