/*
 * Port that enables raw input and later restores it.
 */
package neutron.spi.port;

public interface RawInputAccess {
    void enable();
    void restore();
}
