/*
 * Measures and draws text the way the game does, and fixes the line metrics that text sizes are
 * scaled against.
 */
package neutron.spi;

/** Game text measurement and drawing. */
public interface GameText {

  /** Width of a text as the game itself would draw it. */
  float width(String text);

  /** Draw text at a pose (with or without shadow). */
  void draw(Object slotPoseStack, String text, int argb, boolean shadow);

  /** Vanilla's line height. */
  int LINE_HEIGHT = 9;

  /** Vertical offset of the ink center within a line. */
  float INK_CENTER = 4f;

  /** Design size that text sizes are scaled against. */
  float DESIGN_SIZE = LINE_HEIGHT + 2f;

  /** Scale factor of a size relative to {@link #DESIGN_SIZE}. */
  static float scale(float size) {
      // DESIGN_SIZE is 9 + 2 = 11, so a size of 22 scales by 2, a size of 11 by 1 and a size of
      // 5.5 by 0.5.
      return size / DESIGN_SIZE;
  }
}
