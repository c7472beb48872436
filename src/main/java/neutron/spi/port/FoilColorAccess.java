package neutron.spi.port;

/** Glint color source. */
public interface FoilColorAccess {

  /** Supplies glint colors. */
  void setFoilColor(final Color color);

  /** Returns a glint color during rendering. */
  @FunctionalInterface
  interface Color {

    /** Resolve the glint color. */
    int rgb(final boolean entityPass, final long milliseconds);
  }
}
