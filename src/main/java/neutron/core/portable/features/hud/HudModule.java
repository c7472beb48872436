/*
 * Shared base for HUD modules. It holds the settings map and one or more screen placements, plus
 * readers that turn raw setting values into bounded numbers, colors, strings and fonts. Placements
 * read settings through a forwarding view, so replacing the map in configure reaches all of them.
 * Each frame, hud clears the placements' measurements and calls the subclass's draw. That usually
 * ends in drawSingleValue or drawValues, which size a box and hand the placement a callback that
 * draws the plate and then the formatted rows.
 */
package neutron.core.portable.features.hud;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Base for HUD modules with the shared appearance settings. */
public abstract class HudModule implements PortableModule {
	final GameAccess game;
	private final PortableModuleDescriptor descriptor;
	/**
	 * True only for a module named exactly FPS; it changes the default padding, the text shadow
	 * default and how the first placement is set up.
	 */
	private final boolean fps;
	/** Primary placement. */
	final HudPlacement placement;
	private final List<HudPlacement> placements = new ArrayList<>();
	/**
	 * Read-only view handed out by hudPlacements; additions go through addPlacement.
	 */
	private final List<HudPlacement> placementView = Collections.unmodifiableList(placements);
	/**
	 * Forwards every call to whatever map settings holds at that moment, so placements made before
	 * configure still see the replacing map.
	 */
	private final Map<String, Object> placementSettings;
	/**
	 * Starts empty, so every reader returns its fallback until configure runs.
	 */
	private Map<String, Object> settings = new LinkedHashMap<>();
	private int accent = 0xFF57E9FF;

	HudModule(GameAccess game, String name, String anchor, int x, int y, int percentX, int percentY) {
		this(game, name, anchor, x, y);
		// The FPS module keeps a corner placement; the others use percentages.
		if (fps) placement.legacyCorner(corner -> 0); else placement.legacyPercent(percentX, percentY);
	}

	/** Resolves the anchor from its label, with no part name. */
	HudModule(GameAccess game, String name, String anchor, int x, int y) {
		this(game, name, null, HudLayout.Anchor.fromLabel(anchor, null), x, y);
	}

	HudModule(GameAccess game, String name, String part, HudLayout.Anchor anchor, int x, int y) {
		this(game, name, part, anchor, x, y, new Class<?>[0]);
	}

	HudModule(GameAccess game, String name, String part, HudLayout.Anchor anchor, int x, int y, Class<?>... ports) {
		this.game = game;
		this.descriptor = PortableModuleDescriptor.forModule(name, ports);
		this.fps = "FPS".equals(name);
		// Must exist before addPlacement below, which gives it to each new placement.
		this.placementSettings = new AbstractMap<String, Object>() {
			@Override public Set<Map.Entry<String, Object>> entrySet() { return HudModule.this.settings.entrySet(); }
			@Override public Object get(Object key) { return HudModule.this.settings.get(key); }
			@Override public Object put(String key, Object value) { return HudModule.this.settings.put(key, value); }
			@Override public Object remove(Object key) { return HudModule.this.settings.remove(key); }
			@Override public boolean containsKey(Object key) { return HudModule.this.settings.containsKey(key); }
		};
		// Runs last because addPlacement needs descriptor and placementSettings already set.
		this.placement = addPlacement(part, anchor, x, y);
	}

	/** Adds another placement sharing this module's settings. */
	final HudPlacement addPlacement(String part, HudLayout.Anchor anchor, int x, int y) {
		HudPlacement next = new HudPlacement(descriptor.name(), part, placementSettings, anchor, x, y);
		// The lambda defers the overridable example until a preview is asked for, passing this
		// placement's own name.
		next.preview(canvas -> example(canvas, next.name));
		placements.add(next);
		return next;
	}

	@Override public final PortableModuleDescriptor descriptor() { return descriptor; }
	@Override public final List<HudPlacement> hudPlacements() { return placementView; }
	public final Map<String, Object> settings() { return settings; }
	public final void setAccent(int argb) { accent = argb; }
	final int accent() { return accent; }
	/**
	 * Keeps the given map itself rather than a copy, so later edits to it show up on the next
	 * read; null is rejected.
	 */
	@Override public final void configure(Map<String, Object> values) { this.settings = Objects.requireNonNull(values); }
	@Override public final void hud(Canvas canvas, Frame frame) {
		// Measurements are reset before each frame is drawn.
		for (var part : placements) part.clearMeasurement(); draw(canvas, frame);
	}
	abstract void draw(Canvas canvas, Frame frame);
	/** Preview for a placement; modules may override. */
	HudPreview example(Canvas canvas, String part) { return HudPreview.placeholder(canvas, part); }
	/**
	 * Every typed reader goes through this hook, so a subclass can supply its own defaults for
	 * missing keys.
	 */
	Object setting(String key) { return settings.get(key); }
	final boolean flag(String key, boolean fallback) {
		// Anything but a Boolean, such as the string "true", yields the fallback.
		var value = setting(key); return value instanceof Boolean b ? b : fallback;
	}
	/**
	 * Clamps to the range, then snaps to the step grid counted from min. For example, with min
	 * 0.5, max 6 and step 0.5, an input of 1.3 gives 0.8 / 0.5 = 1.6, which rounds to 2, so the
	 * result is 0.5 + 1.0 = 1.5. Non-finite input uses the fallback, which is snapped too.
	 */
	final float number(String key, double min, double max, double step, double fallback) {
		var value = setting(key); double raw = value instanceof Number n ? n.doubleValue() : fallback;
		double bounded = Double.isFinite(raw) ? Math.max(min, Math.min(max, raw)) : fallback;
		return (float) Math.min(max, min + Math.round((bounded - min) / step) * step);
	}
	final String string(String key, String fallback, int limit) {
		// Rejects text over the limit, control characters and unpaired surrogates. codePoints
		// joins valid pairs into values above 0xFFFF, so only lone surrogates fall in the checked
		// range.
		var value = setting(key);
		if (!(value instanceof String text) || text.length() > limit || text.codePoints().anyMatch(cp ->
				Character.isISOControl(cp) || cp >= 0xD800 && cp <= 0xDFFF)) return fallback;
		return text;
	}
	/**
	 * Numbers keep their RGB bits and are forced opaque. Hex strings may start with #, so
	 * "#FF8800" becomes 0xFFFF8800, and unparsable text gives the fallback.
	 */
	final int color(String key, int fallback) {
		var value = setting(key);
		if (value instanceof Number n) return n.intValue() | 0xFF000000;
		if (value instanceof String hex) {
			try { return Integer.parseUnsignedInt(hex.startsWith("#") ? hex.substring(1) : hex, 16) | 0xFF000000; }
			catch (NumberFormatException ignored) { return fallback; }
		}
		return fallback;
	}

	final int color() { return color("Color", 0xFFFFFFFF); }
	final int dimColor() { return HudColors.fade(color(), 0.65f); }
	/**
	 * Per-channel blend: damage 0 gives the color, 1 gives DANGER and 0.5 the midpoint.
	 */
	final int damageColor(float damage) { return HudColors.mix(color(), HudColors.DANGER, damage); }
	final float valueBoxWidth() { return placement.boxWidth(144); }
	final boolean centerHorizontal() { return flag("Center Text Horizontally", HudText.centeredByDefault(descriptor.name())); }
	final float textX(float origin, float width, float textWidth, float fallback) {
		return HudText.centered(centerHorizontal(), origin, width, textWidth, fallback);
	}
	final boolean centerVertical() { return flag("Center Text Vertically", HudText.verticallyCenteredByDefault(descriptor.name())); }
	final float textY(float origin, float height, float textHeight, float fallback) {
		return HudText.centered(centerVertical(), origin, height, textHeight, fallback);
	}
	/** Horizontal padding inside the plate. */
	float padX() { return number("Padding X", 0, 32, 1, fps ? 10f : 8f); }
	float padY() { return number("Padding Y", 0, 32, 1, fps ? 4f : 5f); }
	/** Border width, or zero when the border is off. */
	final float borderInset() { return flag("Border", false) ? number("Border Thickness", 0.5, 6, .5, 1) : 0; }
	/**
	 * The Font setting picks one of three named UiFont styles or falls back to default_; Text
	 * Scale runs from 0.5 to 2 in steps of 0.05.
	 */
	final HudFont font(Canvas canvas, UiFont default_) {
		var value = setting("Font");
		return new HudFont(canvas, "Sans".equals(value) ? UiFont.CAPTION : "Semibold".equals(value) ? UiFont.SEMIBOLD
				: "Monospace".equals(value) ? UiFont.VALUE : default_, number("Text Scale", .5, 2, .05, 1));
	}
	/** Corner radius of the plate. */
	final float radius() { return number("Corner Radius", 0, 32, 1, 6); }
	/** Plate covering the whole box. */
	final void plate(Canvas canvas, float width, float height) { plate(canvas, 0, 0, width, height, 0); }
	/** Draws the background and border, tinted toward the accent by press. */
	final void plate(Canvas canvas, float x, float y, float width, float height, float press) {
		float radius = radius();
		if (flag("Background", true)) {
			int rgb = color("Background Color", 0xFF101010);
			// Opacity is stored as a percent, so the default 72.2 becomes 0.722.
			float opacity = number("Background Opacity", 0, 100, .1, 72.2) / 100;
			int fill = HudColors.fade(rgb, opacity);
			// Blend toward the accent color while pressed.
			if (press > 0) {
				// The accent's alpha is scaled by the chosen opacity divided by the default,
				// capped at 1. At 36.1% the pressed color has half the accent's alpha, and at
				// 72.2% or more it has all of it.
				int pressed = HudColors.fade(accent(), Math.min(1, opacity / .722f));
				fill = HudColors.mix(fill, pressed, press);
			}
			canvas.rounded(x, y, width, height, radius, fill);
		}
		float border = borderInset();
		// Drawn after the fill so the ring sits on top.
		if (border > 0) canvas.ring(x, y, width, height, radius, border,
				HudColors.fade(color("Border Color", 0xFFFFFFFF), number("Border Opacity", 0, 100, .1, 100) / 100));
	}
	/** The FPS module has no text shadow by default. */
	boolean defaultTextShadow() { return !fps; }
	final void label(Canvas canvas, HudFont font, String text, float x, float y, int argb) {
		label(canvas, font, text, x, y, argb, argb);
	}
	/** Draws a number vertically centered on centerY. */
	final void centeredNumber(Canvas canvas, HudFont font, String text, float x, float centerY, int argb) {
		float opacity = number("Text Opacity", 0, 100, 1, 100) / 100;
		// A shadow of zero is passed when shadows are off; otherwise the shadow fades with the
		// text.
		int shadow = flag("Text Shadow", defaultTextShadow()) ? HudColors.fade(0x66000000, opacity) : 0;
		canvas.centeredNumberY(font.face, font.size, text, x, centerY, HudColors.fade(argb, opacity), shadow);
	}
	final void label(Canvas canvas, HudFont font, String text, float x, float y, int from, int to) {
		float opacity = number("Text Opacity", 0, 100, 1, 100) / 100;
		int shadow = flag("Text Shadow", defaultTextShadow()) ? HudColors.fade(0x66000000, opacity) : 0;
		canvas.text(font.face, font.size, text, x, y, HudColors.fade(from, opacity),
				HudColors.fade(to, opacity), shadow);
	}

	/** Draws one line in a plate sized to the value font. */
	final void drawSingleValue(Canvas canvas, Frame frame, HudFormat format, int color, HudFormat.Line value) {
		var font = font(canvas, UiFont.VALUE); float width = valueBoxWidth();
		// Text may use the box width less padding and border on both sides: a 144-wide box with
		// padX 8 and border 1 leaves 126.
		HudFormat.Line line = value.ellipsis(font, width - 2 * (padX() + borderInset()));
		float height = font.drawHeight + 2 * padY();
		// Drawing is handed to the placement as a callback; inside it the plate comes first so the
		// text lands on top.
		placement.draw(canvas, frame, width, height, () -> { plate(canvas, width, height);
			format.draw(canvas, font, line, textX(0, width, line.width(font), padX() + borderInset()),
					textY(0, height, font.drawHeight, padY()), color); });
	}

	/** Draws the rows stacked in one plate, each shortened to fit. */
	final void drawValues(Canvas canvas, Frame frame, UiFont font, HudFormat format, int color, HudFormat.Line... rows) {
		drawValues(canvas, frame, font(canvas, font), format, color, null, rows); }
	final void drawValues(Canvas canvas, Frame frame, HudFont font, HudFormat format, int color, HudFormat.Line... rows) {
		drawValues(canvas, frame, font, format, color, null, rows); }
	final void drawValues(Canvas canvas, Frame frame, UiFont font, HudFormat format, int[] colors, HudFormat.Line... rows) {
		// Here colors picks each row's color by index, so it needs at least as many entries as
		// there are rows; the module color passed alongside is not used when colors is set.
		drawValues(canvas, frame, font(canvas, font), format, color(), colors, rows); }
	private void drawValues(Canvas canvas, Frame frame, HudFont font, HudFormat format, int color,
			int[] colors, HudFormat.Line[] rows) {
		float width = valueBoxWidth(), inset = padX() + borderInset();
		// Rows are drawHeight tall with 2-pixel gaps between them, so three rows of 10 give 30 + 4
		// = 34.
		float textHeight = rows.length * font.drawHeight + (rows.length - 1) * 2;
		float height = textHeight + 2 * padY();
		placement.draw(canvas, frame, width, height, () -> {
			plate(canvas, width, height);
			float y = textY(0, height, textHeight, padY());
			for (int i = 0; i < rows.length; i++) {
				// Each row is shortened and centered by its own width, so rows of different
				// lengths are placed independently.
				var row = rows[i].ellipsis(font, width - 2 * inset);
				format.draw(canvas, font, row, textX(0, width, row.width(font), inset), y, colors == null ? color : colors[i]);
				y += font.drawHeight + 2;
			}
		});
	}
}
