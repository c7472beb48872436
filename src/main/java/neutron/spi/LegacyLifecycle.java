package neutron.spi;

/** Lifecycle of a legacy release implementation. */
public interface LegacyLifecycle {

  /** Start against the host with the migrated config. */
  void start(Host host, String migratedConfigJson) throws Exception;

  /** Stop and release everything started. */
  void stop() throws Exception;
}
