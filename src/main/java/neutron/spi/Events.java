/*
 * String constants naming event topics, one for each kind of SessionEvents delivery: tick, key,
 * text, pointer, scroll, HUD, screen and resource reload. The private constructor stops the holder
 * class from ever being instantiated.
 */
package neutron.spi;

/** Stable event topic names. */
public final class Events {

  private Events() {}

  /** The client tick. */
  public static final String TICK = "tick";
  /** A bindable key event. */
  public static final String KEY = "key";
  /** A committed text character, for text entry. */
  public static final String TEXT = "text";
  /** A mouse button event. */
  public static final String POINTER = "pointer";
  /** A scroll event. */
  public static final String SCROLL = "scroll";
  /** The in-game HUD. */
  public static final String HUD = "hud";
  /** A feature-owned GUI screen. */
  public static final String SCREEN = "screen";
  /** Resources reloaded. */
  public static final String RESOURCES = "resources";
}
