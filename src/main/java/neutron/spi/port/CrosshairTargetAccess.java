/*
 * Returns what is under the crosshair, with a flag saying whether water counts. The result is a
 * block with registry id, coordinates, harvest hint, break rate and light, or an entity with
 * optional health.
 */
package neutron.spi.port;

/** The block or entity currently under the crosshair. */
public interface CrosshairTargetAccess {

  /** The current crosshair target. */
  Target target(boolean water);

  /**
   * Both target kinds share name; callers tell blocks from entities by testing for BlockTarget or
   * EntityTarget.
   */
  interface Target {

    String name();
  }

  /** A targeted block. */
  interface BlockTarget extends Target {

    /** Namespaced registry id. */
    String registryId();

    /** Coordinates text. */
    String coordinates();

    /** Harvest tool hint. */
    String harvestHint();

    /** Break damage per tick. */
    float damagePerTick();

    /** Light level at the block's position. */
    int light();
  }

  /** A targeted entity. */
  interface EntityTarget extends Target {

    /** Whether the entity has health. */
    boolean hasHealth();

    float health();

    float maxHealth();
  }
}
