package neutron.spi.port;

/** Front-view camera control. */
public interface FrontViewAccess {

  /** The session the front view is available for, or null. */
  Object availableSession();

  /** Switch the front view. */
  void front(final boolean horizontal);
}
