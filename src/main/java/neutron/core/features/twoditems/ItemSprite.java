/*
 * Shared sizing and hover-bob math for the 2D item sprites, used by both the module and the
 * portable feature.
 */
package neutron.core.features.twoditems;

/**
 * Math shared by the 2D item sprite features: the camera-facing quad size and
 * its hover-bob offset.
 */
public final class ItemSprite {

  private ItemSprite() {}

  /** Edge length of the camera-facing sprite quad, in item world units. */
  public static float width(float scale) {
    return 0.5f * scale;
  }

  /**
   * Bobbing offset of the item's hover animation.
   *
   * @param ageInTicks     item age plus partial ticks
   * @param hoverProgress  item hover start phase
   */
  public static float bob(float ageInTicks, float hoverProgress) {
    // The phase advances 0.1 radian per tick and the amplitude is 0.1; at age 0 and hover 0 this
    // returns 0.
    return (float) Math.sin(ageInTicks / 10.0f + hoverProgress) * 0.1f;
  }
}
