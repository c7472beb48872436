/*
 * Extends session events with modifier-aware key delivery inside screens, with a dispatcher that
 * falls back to plain key events.
 */
package neutron.spi;

/** Session events that receive screen keys with modifiers. */
public interface ScreenKeyEvents extends SessionEvents {

  /**
   * The modifier values are bit flags combined with OR; for example, Shift plus Alt arrives as 5.
   */
  int SHIFT = 1;
  int CONTROL = 2;
  int ALT = 4;

  /** Whether to consume a native key; none by default. */
  default boolean consumeNativeKey(int code, boolean pressed, boolean typed, int modifiers) {
    return false;
  }

  void screenKey(int code, boolean pressed, boolean typed, int modifiers);

  /** Use modifier-aware screen delivery only when declared, otherwise keep existing key behavior. */
  static void dispatch(SessionEvents listener, int code, boolean pressed, boolean typed, int modifiers) {
    // Only listeners that declare this interface get modifiers; any other listener receives key
    // with the modifiers dropped.
    if (listener instanceof ScreenKeyEvents) {
      ((ScreenKeyEvents) listener).screenKey(code, pressed, typed, modifiers);
    } else {
      listener.key(code, pressed, typed);
    }
  }
}
