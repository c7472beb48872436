/*
 * Turns a panel's label and value settings into a Line of text parts, then draws those parts one
 * after another so each part can take its own color. Every choice reads the owning Panel's live
 * settings on each call. A settings change therefore applies to the next row without rebuilding
 * this object.
 */
package neutron.core.portable.features.n2s;

import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;

/** Shared label, row, and segment formatting for HUD panels. */
final class HudFormat {

    /** A wrapped-or-fitted row whose parts advance separately and text is the exact concatenation. */
    public static final class Line {
        final List<String> parts;

        Line(List<String> parts) {
            this.parts = Collections.unmodifiableList(parts);
        }

        public List<String> parts() {
            return parts;
        }

        public String text() {
            return String.join("", parts);
        }

        public float width(HudFont font) {
            float width = 0;
            for (String part : parts) width += font.width(part);
            return width;
        }

        public Line ellipsis(HudFont font, float width) {
            return ellipsis(font::width, width);
        }

        Line ellipsis(ToDoubleFunction<String> width, float maxWidth) {
            List<String> fitted = HudText.ellipsis(parts, width, maxWidth);
            // Reuses this Line when HudText hands back the very same list, meaning nothing was
            // cut.
            return fitted == parts ? this : new Line(fitted);
        }
    }

    private final Panel owner;
    private final String defaultLabel;
    private final String defaultTemplate;

    HudFormat(Panel owner, String defaultLabel, String defaultTemplate) {
        this.owner = owner;
        this.defaultLabel = defaultLabel;
        this.defaultTemplate = defaultTemplate;
    }

    boolean usesDefaultTemplate() {
        // True only for the unchanged template in unflipped order.
        return defaultTemplate.equals(template()) && !owner.on("Flip Label and Value");
    }

    boolean separateValueColor() {
        return owner.on("Separate Value Color");
    }

    int valueColor() {
        return owner.color("Value Color");
    }

    private String template() {
        return owner.string("Text Format");
    }

    /** A custom label, otherwise the panel's built-in default label. */
    String label(String defaultText) {
        if (!owner.on("Show Label")) return "";
        String label = owner.string("Label");
        // Panel passes an empty default label, so an empty Label setting selects the caller's
        // built-in text.
        return defaultLabel.equals(label) ? defaultText : label;
    }

    /** A row formatted by this panel's template, or by the bare value template when its label is hidden. */
    Line row(String label, String value, String... colorSegments) {
        // Hiding the label also drops the template, so only the value is formatted.
        return formatted(owner.on("Show Label") ? template() : "{value}", label(label), value,
                separateValueColor(), colorSegments);
    }

    private Line formatted(String template, String label, String value, boolean colorValue, String... segments) {
        return new Line(HudText.format(template, label, value, colorValue,
                owner.on("Flip Label and Value"), segments));
    }

    /** Odd zero-based segments take the value color; even segments take the given label color. */
    public int partColor(int index, int labelColor) {
        // Index 1 and index 3 take the value color, while index 0 and index 2 take labelColor.
        return index % 2 == 1 ? valueColor() : labelColor;
    }

    void draw(Canvas canvas, HudFont font, Line line, float x, float y, int color) {
        for (int i = 0; i < line.parts.size(); i++) {
            String part = line.parts.get(i);
            if (!part.isEmpty()) owner.label(canvas, font, part, x, y, partColor(i, color));
            // Empty parts are not drawn but still advance x by their measured width, so positions
            // stay consistent with Line.width.
            x += font.width(part);
        }
    }
}
