/*
 * Binds a font face and scaled size to one canvas for measuring HUD text. The line height is asked
 * of the canvas once, at construction, and scaled copies measure it again for their new size.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;

/** Font face and size bound to a canvas for measuring HUD text. */
final class HudFont {
	private final Canvas canvas;
	final String face;
	final float size, drawHeight;

	HudFont(Canvas canvas, UiFont font, float scale) { this(canvas, font.face, font.size * scale); }

	private HudFont(Canvas canvas, String face, float size) {
		this.canvas = canvas;
		this.face = face;
		this.size = size;
		this.drawHeight = canvas.lineHeight(face, size);
	}
	HudFont scaled(float factor) { return new HudFont(canvas, face, size * factor); }

	float width(String text) { return canvas.textWidth(face, size, text); }
	/**
	 * Shortening uses this font's width as the measure.
	 */
	String ellipsis(String text, float width) { return HudText.ellipsis(text, this::width, width); }
}
