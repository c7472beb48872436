/*
 * Builds and draws one configurable HUD row for an owning panel. The constructor registers the
 * label, template, show-label, flip and value-color settings on the owner, so constructing a
 * HudFormat adds them to that panel. row and line pass the current settings to HudText.format,
 * which yields a Line of alternating label and value parts. draw renders those parts left to
 * right, coloring odd indices with the value color.
 */
package neutron.core.portable.features.s2z;

import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.HudText;
import neutron.spi.Canvas;

/** Shared implementation of every configurable HUD row format. */
final class HudFormat {
    private static final String[] NO_FIELDS = new String[0];
    private final Panel owner;
    private final String defaultTemplate;
    private final String defaultLabel;
    private final BoolSetting showLabel;
    private final BoolSetting separateValue;
    private final BoolSetting flip;
    private final StringSetting label;
    private final StringSetting template;
    private final ColorSetting valueColor;

    HudFormat(Panel owner, String defaultTemplate, ColorSetting existing) {
        this(owner, defaultTemplate, existing, "");
    }

    HudFormat(Panel owner, String defaultTemplate, ColorSetting existing, String label) {
        defaultLabel = label;
        this.owner = owner;
        this.defaultTemplate = defaultTemplate;
        this.label = owner.register(new StringSetting("Label", label, 48));
        template = owner.register(new StringSetting("Text Format", defaultTemplate, 96));
        showLabel = owner.register(new BoolSetting("Show Label", true));
        flip = owner.register(new BoolSetting("Flip Label and Value", false));
        // Separate value coloring starts enabled only when the module supplied its own color
        // setting.
        separateValue = owner.register(new BoolSetting("Separate Value Color", existing != null));
        // Reuse the module's own color setting when one is given.
        valueColor = existing != null ? existing
                : owner.register(new ColorSetting("Value Color", owner.color()));
    }

    public boolean usesDefaultTemplate() {
        // A flipped row counts as customised even when the template text is unchanged.
        return defaultTemplate.equals(template.get()) && !flip.isOn();
    }

    public boolean separateValueColor() { return separateValue.isOn(); }

    public int valueColor() { return valueColor.get(); }

    public String label(String fallback) {
        if (!showLabel.isOn()) return "";
        // The stored label wins only once it differs from the default; otherwise the caller's
        // fallback is used. With default "" and fallback "FPS", an untouched label shows "FPS",
        // while a user value "Frames" shows "Frames".
        return !defaultLabel.equals(label.get()) ? label.get() : fallback;
    }

    /** Formats a single value under the default label. */
    public Line line(String value) { return row(defaultLabel, value, NO_FIELDS); }

    /** Formats a row with additional key/value fields. */
    public Line row(String fallbackLabel, String primary, String... fields) {
        // With the label hidden, the template is replaced by "{value}", so only the value part is
        // formatted.
        return formatted(showLabel.isOn() ? template.get() : "{value}", label(fallbackLabel),
                primary, separateValue.isOn(), fields);
    }

    private Line formatted(String format, String label, String primary,
                             boolean separateValue, String... fields) {
        return new Line(HudText.format(format, label, primary, separateValue, flip.isOn(), fields));
    }

    /** A formatted HUD row split into alternating label and value parts. */
    public static final class Line {
        final List<String> parts;

        /**
         * The wrapper does not copy the list; it only blocks changes made through this Line.
         */
        Line(List<String> parts) { this.parts = Collections.unmodifiableList(parts); }

        public float width(HudFont font) {
            float width = 0;
            for (String part : parts) width += font.width(part);
            return width;
        }

        public Line ellipsis(HudFont font, float width) {
            return ellipsis(font::width, width);
        }

        Line ellipsis(ToDoubleFunction<String> measure, float width) {
            List<String> ellipsis = HudText.ellipsis(parts, measure, width);
            // When HudText hands back the very list it was given, this Line is returned rather
            // than a new one.
            return ellipsis == parts ? this : new Line(ellipsis);
        }
    }

    /** Odd part indices use the value color, even ones the label color. */
    public int partColor(int index, int labelColor) {
        return index % 2 == 1 ? valueColor.get() : labelColor;
    }

    void draw(Canvas canvas, HudFont font, Line line, float x, float y, int labelColor) {
        for (int index = 0; index < line.parts.size(); index++) {
            String part = line.parts.get(index);
            owner.label(canvas, font, part, x, y, partColor(index, labelColor));
            // Advancing by each part's measured width keeps the drawn row exactly as wide as
            // Line.width reports for the same font.
            x += font.width(part);
        }
    }
}
