/*
 * Reads stats of the targeted horse for a readout overlay: health, movement speed and jump
 * strength.
 */
package neutron.spi.port;

/** Horse stats access. */
public interface G2mHorse {

  /** Stats of the targeted horse. */
  Stats target();

  /** Horse stats used by the readout overlay. */
  final class Stats {

    public final double health;

    public final double movementSpeed;

    public final double jumpStrength;

    /**
     * The maxHealth argument is stored in health, so health holds the maximum value, not the
     * current one.
     */
    public Stats(final double maxHealth, final double movementSpeed, final double jumpStrength) {
      this.health = maxHealth;
      this.movementSpeed = movementSpeed;
      this.jumpStrength = jumpStrength;
    }
  }
}
