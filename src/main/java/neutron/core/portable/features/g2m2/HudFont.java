/*
 * Binds a UI font face to one canvas at a scaled size, measuring line height once and text width
 * on each call.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;

/** A HUD font face with its size multiplied by a scale. */
final class HudFont {
    private final Canvas canvas;
    final String face;
    final float size;
    final float drawHeight;

    HudFont(Canvas canvas, UiFont font, float scale) {
        this.canvas = canvas;
        face = font.face;
        // Example: a size 9 face at scale 1.5 is drawn and measured at size 13.5.
        size = font.size * scale;
        drawHeight = canvas.lineHeight(face, size);
    }

    float width(String text) {
        return canvas.textWidth(face, size, text);
    }
}
