/*
 * Holds the SPI revision of the core, which adapter factories answer through spiVersion during the
 * handshake.
 */
package neutron.spi;

/** Version handshake between the core and every release library. */
public final class Spi {

  private Spi() {}

  public static final int VERSION = 1;
}
