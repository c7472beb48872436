/*
 * Helpers for the shared binding code space, where 0 means unbound and mouse buttons sit in a
 * block of negative codes.
 */
package neutron.spi;

/** Binding code helpers; mouse buttons occupy a range below zero. */
public final class Keys {

  private Keys() {}

  public static final int UNBOUND = 0;

  public static final int MOUSE_BASE = -100;

  public static final int MOUSE_BUTTON_COUNT = 32;

  /** Whether a code names a pointer button. */
  public static boolean isMouse(int code) {
    // Mouse codes run from -100 through -69 inclusive, because -100 + 32 = -68 is excluded;
    // UNBOUND (0) falls outside this range.
    return code >= MOUSE_BASE && code < MOUSE_BASE + MOUSE_BUTTON_COUNT;
  }

  /** The zero-based pointer button a valid mouse code names. */
  public static int mouseButton(int code) {
    // Meaningful only when isMouse holds. For example, -100 gives button 0 and -98 gives button 2,
    // and no range check is made here.
    return code - MOUSE_BASE;
  }
}
