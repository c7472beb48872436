package neutron.spi;

/** Listener for Quick Play keys. */
public interface QuickplayKeyEvents extends SessionEvents {

  /** Whether this listener claims the given key code. */
  boolean claimsQuickplayKey(int code);
}
