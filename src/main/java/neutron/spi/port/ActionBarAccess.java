/*
 * Lets the core restyle the action bar. It passes one immutable Style that holds scale, vertical
 * offset, opacity, shadow and a hidden flag.
 */
package neutron.spi.port;

/** Action bar style control. */
public interface ActionBarAccess {

  void setStyle(Style style);

  /** The action bar's style. */
  final class Style {

    public final float scale;

    public final float offsetPixels;

    public final float opacity;

    public final boolean shadow;

    public final boolean hidden;

    public Style(final float scale, final float offsetPixels, final float opacity,
        final boolean shadow, final boolean hidden) {
      this.scale = scale;
      this.offsetPixels = offsetPixels;
      this.opacity = opacity;
      this.shadow = shadow;
      this.hidden = hidden;
    }

    /** Scales the color's alpha by the opacity, keeping its RGB. */
    public int color(final int argb) {
      // Example: argb 0xFF00FF00 with opacity 0.5 gives alpha round(255 × 0.5) = 128, so the
      // result is 0x8000FF00.
      final int a = Math.round((argb >>> 24) * opacity);
      return (a << 24) | (argb & 0xFFFFFF);
    }
  }
}
