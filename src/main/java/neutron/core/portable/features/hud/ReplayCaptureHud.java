/*
 * Shows a supplied status string in one plate, only while in a world and only when the supplier
 * returns text.
 */
package neutron.core.portable.features.hud;

import java.util.function.Supplier;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Shows the replay capture status while in a world. */
public final class ReplayCaptureHud extends HudModule {
	private final Supplier<String> text;
	private final HudFormat display = new HudFormat(this, "", "{label}{value}");
	public ReplayCaptureHud(GameAccess game, Supplier<String> text) {
		super(game, "Replay Mod", "Top Right", -20, 20, 85, 5); this.text = text;
	}

	@Override
	void draw(Canvas canvas, Frame frame) {
		if (game == null || !game.isInWorld()) return;
		String value = text.get(); if (value == null) return;
		// The value is also passed as the status field for templates that name it; the default
		// color here differs from the base white.
		drawSingleValue(canvas, frame, display, color("Color", 0xFFFF6666),
				display.row("", value, "status", value));
	}
}
