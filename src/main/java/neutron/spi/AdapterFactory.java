package neutron.spi;

/** Factory declared by every release adapter library. */
public interface AdapterFactory {

  /** SPI revision this adapter compiles against. */
  int spiVersion();

  /** Open an adapter against a host, or fail. */
  VersionAdapter open(Host host, NameResolver names) throws Exception;
}
