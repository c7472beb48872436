package neutron.spi.port;

/** Foil tint source. */
public interface FoilTintAccess {

  /** Supplies foil tint colors. */
  void setFoilTint(final Tint tint);

  /** Returns a color for the active foil surface. */
  @FunctionalInterface
  interface Tint {

    /** Resolve the foil tint. */
    int rgb(final boolean item, final long milliseconds);
  }
}
