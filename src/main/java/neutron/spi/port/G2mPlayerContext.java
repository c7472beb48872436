package neutron.spi.port;

/** Player context access. */
public interface G2mPlayerContext {

  /** The client player's current context object. */
  Object current();
}
