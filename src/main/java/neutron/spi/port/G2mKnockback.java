/*
 * Reports player hurt events and velocity changes to one Listener.
 */
package neutron.spi.port;

/** Knockback listener. */
public interface G2mKnockback {

  void listen(final Listener listener);

  /** Knockback callbacks. */
  interface Listener {

    /** The player was hurt. */
    void hurt();

    /** The player's velocity was set. */
    void motion(final double x, final double y, final double z);
  }
}
