/*
 * Hands drawing of the selected-block outline to the core. The adapter calls the installed
 * Renderer with a Selection, and the renderer passes back a Style through submit. That Style holds
 * an ARGB outline color, an outline width and an ARGB fill color.
 */
package neutron.spi.port;

/** Block-selection renderer and style substitution. */
public interface BlockSelectionAccess {

  void setRenderer(Renderer renderer);

  /** Selection state exposed to the installed renderer. */
  interface Selection {

    boolean submit(final Style style);
  }

  /** Selected-block rendering contract. */
  interface Renderer {

    /** Draws the selection; returns whether it was drawn. */
    boolean draw(final Selection selection);
  }

  /** Outline and fill colors (ARGB) plus the outline width. */
  final class Style {

    public final int outlineArgb;

    public final float width;

    public final int fillArgb;

    public Style(final int outlineArgb, final float width, final int fillArgb) {
      this.outlineArgb = outlineArgb;
      this.width = width;
      this.fillArgb = fillArgb;
    }
  }
}
