package neutron.spi;

/** Class-file hook installation. */
public interface HookInstaller {

  /** Install the hooks, routing into events. */
  void install(SessionEvents events) throws Exception;

  /** Whether a hook-dependent feature is live. */
  boolean active(String feature);

  /** Why a feature is unavailable, for settings. */
  String unavailableReason(String feature);

  /** Remove everything installed. */
  void restore() throws Exception;
}
