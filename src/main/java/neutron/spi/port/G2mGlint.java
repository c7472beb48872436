/*
 * Lets a Style control whether the enchantment glint shows, plus its color, animation speed and
 * texture scale.
 */
package neutron.spi.port;

/** Enchantment glint style control. */
public interface G2mGlint {

  void setStyle(final Style style);

  interface Style {

    /** Whether the glint is shown. */
    boolean visible();

    /** Glint color. */
    int color(final boolean gui, final int high, final long frame);

    /** Glint animation speed. */
    double speed();

    /** Glint texture scale. */
    double scale();
  }
}
