/*
 * Captures one font face with the user's text scale already multiplied into its size, then
 * measures and ellipsizes strings through the canvas at that size.
 */
package neutron.core.portable.features.n2s;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;

/** Shared HUD font state that includes the user's text scale. */
final class HudFont {

    private final Canvas canvas;
    final String face;
    final float size;
    final float drawHeight;

    HudFont(Canvas canvas, UiFont font, float scale) {
        this.canvas = canvas;
        this.face = font.face;
        this.size = font.size * scale;
        // This is measured once here, so a changed scale needs a new HudFont.
        this.drawHeight = canvas.lineHeight(face, size);
    }

    String ellipsis(String text, float width) {
        return HudText.ellipsis(text, this::width, width);
    }

    float width(String text) {
        return canvas.textWidth(face, size, text);
    }
}
