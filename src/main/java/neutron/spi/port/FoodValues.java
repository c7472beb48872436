/*
 * Reports the player's saturation and the hunger and saturation values of the held food for
 * previews.
 */
package neutron.spi.port;

/** Food facts for saturation and held-food previews. */
public interface FoodValues {

  /** The player's current saturation. */
  float saturation();

  /** Food values of the held item. */
  HeldFood heldFood();

  /** Nutrition and saturation of the held food. */
  final class HeldFood {

    public final int hunger;

    public final float saturation;

    public HeldFood(final int hunger, final float saturation) {
      this.hunger = hunger;
      this.saturation = saturation;
    }
  }
}
