/*
 * Binds a UI font face to a canvas at HUD scale, measuring line height once at construction and
 * text width on every call.
 */
package neutron.core.portable.features.s2z;

import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;

final class HudFont {
    private final Canvas canvas;
    final String face;
    final float size;
    final float drawHeight;

    HudFont(Canvas canvas, UiFont font, float hudScale) {
        this.canvas = canvas;
        face = font.face;
        // For example, a 9-point font at HUD scale 1.5 draws at 13.5.
        size = font.size * hudScale;
        drawHeight = canvas.lineHeight(face, size);
    }

    float width(String text) { return canvas.textWidth(face, size, text); }
}
