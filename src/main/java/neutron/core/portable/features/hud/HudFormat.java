/*
 * Turns module settings into formatted HUD lines and draws them. Each row method reads the owning
 * module's label, template and flip settings at call time and passes them to HudText.format. It
 * then wraps the resulting runs in a Line. draw and drawGradient paint each run through the
 * module's label method, coloring value runs separately.
 */
package neutron.core.portable.features.hud;

import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;

final class HudFormat implements HudText.RowFormat<HudFormat.Line> {
	private final HudModule owner;
	private final String defaultLabel, defaultTemplate;

	/**
	 * defaultLabel doubles as a marker: a Label setting equal to it means the per-row label is
	 * used instead.
	 */
	HudFormat(HudModule owner, String defaultLabel, String defaultTemplate) {
		this.owner = owner;
		this.defaultLabel = defaultLabel;
		this.defaultTemplate = defaultTemplate;
	}
	@Override public boolean usesDefaultTemplate() {
		return defaultTemplate.equals(template()) && !owner.flag("Flip Label and Value", false);
	}
	boolean separateValueColor() { return owner.flag("Separate Value Color", false); }
	int valueColor() { return owner.color("Value Color", 0xFFFFFFFF); }
	/**
	 * A template over 96 characters, or one with control characters, falls back to the default.
	 */
	String template() { return owner.string("Text Format", defaultTemplate, 96); }
	@Override public String label(String rowLabel) {
		if (!owner.flag("Show Label", true)) return "";
		String value = owner.string("Label", defaultLabel, 48);
		return defaultLabel.equals(value) ? rowLabel : value;
	}

	/** Text split into runs; odd runs hold values. */
	public static final class Line {
		final List<String> parts;
		Line(List<String> parts) { this.parts = Collections.unmodifiableList(parts); }
		public List<String> parts() { return parts; }
		public String text() { return String.join("", parts); }
		/**
		 * Returns this same Line when HudText hands back the unchanged list, so lines that already
		 * fit are not copied.
		 */
		Line ellipsis(HudFont font, float maxWidth) { var next = HudText.ellipsis(parts, font::width, maxWidth); return next == parts ? this : new Line(next); }
		Line beside(Line other, ToDoubleFunction<String> measure, float width) {
			return new Line(HudText.sideBySide(parts, other.parts, measure, width));
		}
		public float width(HudFont font) { float width = 0; for (String part : parts) width += font.width(part); return width; }
	}

	public Line line(String value) { return row(defaultLabel, value); }
	Line lineWithUnit(String value, String unit) {
		String format = template();
		// With labels hidden the template is replaced, and it keeps the unit only if the
		// configured template referred to {unit}.
		if (!owner.flag("Show Label", true)) format = format.contains("{unit}") ? "{value}{unit}" : "{value}";
		return formatted(format, label(defaultLabel), value, separateValueColor(), "unit", unit);
	}
	@Override public Line valueOnly(String value) { return resolve("{value}", "", value, separateValueColor()); }
	@Override public Line row(String rowLabel, String value, String... keyValuePairs) {
		var format = owner.flag("Show Label", true) ? template() : "{value}";
		return formatted(format, label(rowLabel), value, separateValueColor(), keyValuePairs);
	}
	@Override public Line literal(String template, String value, String[] fields) {
		return resolve(template, "", value, separateValueColor(), fields);
	}
	/**
	 * Unlike formatted, resolve never applies the flip setting.
	 */
	static Line resolve(String format, String name, String value, boolean splitValue, String... fields) {
		return new Line(HudText.format(format, name, value, splitValue, false, fields));
	}
	Line formatted(String format, String name, String value, boolean splitValue, String... fields) {
		return new Line(HudText.format(format, name, value, splitValue, owner.flag("Flip Label and Value", false), fields));
	}
	/** Odd runs are values and use the value color. */
	public int partColor(int index, int baseColor) { return index % 2 == 1 ? valueColor() : baseColor; }
	void draw(Canvas canvas, HudFont font, Line line, float x, float y, int color) {
		drawGradient(canvas, font, line, x, y, color, color);
	}
	/** Interpolates the gradient across the line's measured width. */
	void drawGradient(Canvas canvas, HudFont font, Line line, float x, float y, int from, int to) {
		// With a single color the line is never measured: total stays zero, so each run is drawn
		// from from to to, which are equal. With runs 30 and 70 wide and two colors, the second
		// run gets colors mixed at 0.3 and 1.0.
		float total = from == to ? 0 : line.width(font), cursor = 0;
		for (int i = 0; i < line.parts.size(); i++) {
			String part = line.parts.get(i);
			// Skipping an empty run still advances the index, so odd runs stay value runs.
			if (part.isEmpty()) continue;
			float nextCursor = cursor + font.width(part);
			int start = total > 0 ? HudColors.mix(from, to, cursor / total) : from;
			int end = total > 0 ? HudColors.mix(from, to, nextCursor / total) : to;
			// Odd runs get the value color at both ends, so the gradient shows only on the other
			// runs.
			owner.label(canvas, font, part, x + cursor, y, partColor(i, start), partColor(i, end));
			cursor = nextCursor;
		}
	}
}
