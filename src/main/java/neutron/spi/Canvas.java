/*
 * Drawing surface that a render backend hands out for one frame. Transforms and clips are pushed
 * and popped, shapes and images are drawn with packed int colors, and text is measured and drawn
 * by font chain and size. The default methods build shadowed and vertically centered text from
 * just text and lineHeight. An implementation therefore needs only the primitives, and any
 * override of those primitives also shapes the derived forms.
 */
package neutron.spi;

public interface Canvas {

    void pushTransform(float x, float y, float pivotX, float pivotY, float scale);

    void popTransform();

    void pushClip(float x, float y, float width, float height);

    void popClip();

    void rect(float x, float y, float width, float height, int argb);

    void rounded(float x, float y, float width, float height, float radius, int argb);

    void ring(float x, float y, float width, float height, float thickness, float radius, int rgb);

    void shadow(float x, float y, float width, float height, float radius, float opacity);

    void hueStrip(float x, float y, float width, float height, int opacity);

    float textWidth(String chain, float size, String text);

    /** Height of one line of text at the given size. */
    float lineHeight(String chain, float size);

    /** Draws text with its top edge at the given position. */
    void text(String chain, float size, String text, float x, float top, int startRgb, int endRgb);

    /** Top-edge placement with an optional 1px shadow layer under the text. */
    default void text(String chain, float size, String text, float x, float top,
                      int startRgb, int endRgb, int shadowRgb) {
        // The shadow is drawn only when the top byte of shadowRgb is nonzero. For example,
        // 0x80000000 draws a shadow and 0x00FFFFFF does not, so passing 0 turns it off.
        if (shadowRgb >>> 24 != 0) {
            // The shadow goes first so the real text lands on top of it; it is one flat color
            // placed one pixel right and one pixel down.
            text(chain, size, text, x + 1, top + 1, shadowRgb, shadowRgb);
        }
        text(chain, size, text, x, top, startRgb, endRgb);
    }

    /** Draws text vertically centered on centerY. */
    default void centeredTextY(String chain, float size, String text, float x, float centerY,
            int rgb) {
        // The top edge is centerY minus half a line height. With centerY 20 and lineHeight 9, the
        // text starts at 15.5.
        text(
                chain,
                size,
                text,
                x,
                centerY - lineHeight(chain, size) / 2f,
                rgb,
                rgb
        );
    }

    /** Draws a number vertically centered on centerY; defaults to {@link #centeredTextY}. */
    default void centeredNumberY(String chain, float size, String text, float x, float centerY,
            int rgb) {
        // By default numbers are centered exactly like plain text, so only an implementation that
        // overrides this changes how digits sit.
        centeredTextY(chain, size, text, x, centerY, rgb);
    }

    /** Centered number drawing with an optional 1px shadow layer under it. */
    default void centeredNumberY(String chain, float size, String text, float x, float centerY,
            int rgb, int shadowRgb) {
        if (shadowRgb >>> 24 != 0) {
            // Uses the same alpha test and one-pixel offset as text shadows, but goes through the
            // six-argument number overload so an override of it positions the shadow too.
            centeredNumberY(chain, size, text, x + 1, centerY + 1, shadowRgb);
        }
        centeredNumberY(chain, size, text, x, centerY, rgb);
    }

    void image(String locator, float x, float y, float width, float height, int tint);
}
