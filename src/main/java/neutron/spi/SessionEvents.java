package neutron.spi;

/** Session events delivered to the core. */
public interface SessionEvents {

  /** Per client tick. */
  void tick();

  /** A bindable key event; typed marks repeated keys. */
  void key(int code, boolean pressed, boolean typed);

  /** A committed text character, for in-screen text entry. */
  void text(int codePoint);

  /** A mouse button event. */
  void pointer(float x, float y, int button, boolean pressed);

  /** A scroll event. */
  void scroll(float x, float y, double delta);

  /** The in-game HUD; one call per frame. */
  void hud(Frame frame);

  /** A feature-owned GUI screen; one call per frame while present. */
  void screen(ScreenKind kind, Frame frame, float mouseX, float mouseY);

  /** A feature-owned GUI screen closed. */
  void closed(ScreenKind kind);

  /** Resources reloaded; rebuild resource-derived state. */
  void resourcesReloaded();
}
