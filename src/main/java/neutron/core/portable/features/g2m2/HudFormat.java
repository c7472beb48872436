/*
 * Turns a label and a value into a Line of text parts using the owning panel's Text Format, Label,
 * Show Label, Flip Label and Value and Separate Value Color settings, leaving template expansion
 * to HudText. A Line is an unmodifiable list of parts that can be fitted to a width with an
 * ellipsis and measured. draw walks the parts left to right and gives odd-index parts the Value
 * Color. Every setting is read from the owner at call time, so a change shows on the next line
 * built.
 */
package neutron.core.portable.features.g2m2;

import java.util.Collections;
import java.util.List;

import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;

/** Custom HUD text handling for portable HUD panels. */
final class HudFormat {
    private static final String[] NO_FIELDS = {};
    private final Panel owner;
    private final String defaultLabel;
    private final String defaultTemplate;

    HudFormat(Panel owner, String defaultLabel, String defaultTemplate) {
        this.owner = owner;
        this.defaultLabel = defaultLabel;
        this.defaultTemplate = defaultTemplate;
    }

    boolean usesDefaultTemplate() {
        // Counts as default only when the template is untouched and label and value are not
        // flipped.
        return defaultTemplate.equals(template()) && !owner.flag("Flip Label and Value");
    }

    boolean separateValueColor() {
        return owner.flag("Separate Value Color");
    }

    int valueColor() {
        return owner.color("Value Color");
    }

    private String template() {
        return owner.string("Text Format", 96);
    }

    String label(String rowLabel) {
        if (!owner.flag("Show Label")) return "";
        String configured = owner.string("Label", 48);
        // The default label defers to the row's own label; custom labels win.
        return defaultLabel.equals(configured) ? rowLabel : configured;
    }

    public Line line(String value) {
        return row(defaultLabel, value, NO_FIELDS);
    }

    public Line valueOnly(String value) {
        // Always unflipped and without extra fields, unlike row.
        return resolve("{value}", "", value, separateValueColor());
    }

    public Line row(String rowLabel, String value, String... keyValue) {
        // With labels hidden the template collapses to the bare value, so a custom Text Format is
        // ignored.
        String template = owner.flag("Show Label") ? template() : "{value}";
        return formatted(template, label(rowLabel), value, separateValueColor(), keyValue);
    }

    static Line resolve(String template, String label, String value, boolean split) {
        return new Line(HudText.format(template, label, value, split, false));
    }

    private Line formatted(String template, String label, String value, boolean split,
            String... keyValue) {
        return new Line(HudText.format(template, label, value, split,
                owner.flag("Flip Label and Value"), keyValue));
    }

    public static final class Line {
        final List<String> parts;

        Line(List<String> parts) { this.parts = Collections.unmodifiableList(parts); }

        Line ellipsis(HudFont font, float width) {
            List<String> fitted = HudText.ellipsis(parts, font::width, width);
            // Reuses this Line when HudText hands back the same list instance, so nothing new is
            // allocated when no part was cut.
            return fitted == parts ? this : new Line(fitted);
        }

        public List<String> parts() { return parts; }

        public String text() { return String.join("", parts); }

        public float width(HudFont font) {
            float result = 0f;
            for (String part : parts) result += font.width(part);
            return result;
        }
    }

    public int partColor(int index, int defaultColor) {
        // Odd indexes are the value parts: in a label, value pair, index 1 takes Value Color while
        // index 0 keeps the caller's colour.
        return index % 2 == 1 ? valueColor() : defaultColor;
    }

    void draw(Canvas canvas, HudFont font, Line line, float x, float y, int color) {
        for (int i = 0; i < line.parts.size(); i++) {
            String part = line.parts.get(i);
            // Empty parts are not drawn, but x still advances by their measured width, which keeps
            // the drawn parts in step with Line.width.
            if (!part.isEmpty()) owner.label(canvas, font, part, x, y, partColor(i, color));
            x += font.width(part);
        }
    }
}
