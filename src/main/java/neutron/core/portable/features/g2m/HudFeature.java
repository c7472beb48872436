/*
 * Provides the frame-by-frame drawing path shared by text-based HUD modules. Each hud call resets
 * the previous frame's lines and lets the subclass's collect add lines through row, which expands
 * the Text Format template into colored parts. It then fits every line to the placement's width
 * with ellipses and sizes the box from the text, padding and optional graph. Plates and text are
 * drawn inside placement.drawBox. The constructor defines the styling defaults, with Plate
 * choosing colors and opacity scales, and configure binds the HudPlacement that positions the box.
 */
package neutron.core.portable.features.g2m;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;

/**
 * A portable HUD module that collects text lines each frame and draws them on a plate at its
 * placement.
 */
abstract class HudFeature<T> extends Feature<T> {
    /**
     * STANDARD plates measure opacity from 0 to 100; ITEM and MOMENTUM use 0 to 255 and their own
     * colors, corners and borders.
     */
    enum Plate { STANDARD, ITEM, MOMENTUM }

    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)\\}");
    private final HudLayout.Anchor anchor;
    private final float x, y;
    private final float legacyX, legacyY;
    private final String template;
    private final Plate style;
    private HudPlacement placement;
    /** Lines collected for the current frame. */
    final List<Line> lines = new ArrayList<>();

    /**
     * text and colors are parallel lists of equal length, one entry per drawn part; columns marks
     * a label and value pair whose value is right-aligned.
     */
    final class Line {
        boolean columns;
        final List<String> text = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        void add(String part, int color) { if (!part.isEmpty()) { text.add(part); colors.add(color); } }
        /**
         * Wraps all current parts in brackets drawn in Bracket Color, inserting the opening one at
         * index 0 in both lists so they stay aligned.
         */
        void bracket() {
            int color = color("Bracket Color");
            text.add(0, "["); colors.add(0, color);
            add("]", color);
        }
        float width(Canvas canvas, String face, float size) {
            float total = 0;
            for (String part : text) total += canvas.textWidth(face, size, part);
            return total;
        }
    }

    HudFeature(String name, VersionAdapter adapter, Class<T> required,
            HudLayout.Anchor anchor, float x, float y, float legacyX, float legacyY,
            Plate style, String defaultTemplate, Class<?>... more) {
        super(name, adapter, required, more);
        define("Background Width", HudWidth.defaultValue(name));
        this.anchor = anchor;
        this.x = x; this.y = y; this.legacyX = legacyX; this.legacyY = legacyY;
        this.template = defaultTemplate;
        this.style = style;
        boolean standard = style == Plate.STANDARD;
        define("Scale", 1); define("Color", -1); define("Text Shadow", true);
        define("Text Opacity", 100); define("Font", "Default"); define("Text Scale", 1);
        define("Center Text Horizontally", HudText.centeredByDefault(name));
        define("Center Text Vertically", HudText.verticallyCenteredByDefault(name));
        define("Flip Label and Value", false); define("Label", ""); define("Show Label", true);
        define("Text Format", defaultTemplate); define("Separate Value Color", false);
        define("Value Color", -1); define("Background", true);
        define("Padding X", 8); define("Padding Y", 5);
        // Standard plates default to a near-black background at 72.2 of 100, and the others
        // default to black at 111 of 255, about 44 percent.
        define("Background Color", standard ? 0xFF101010 : 0xFF000000);
        define("Background Opacity", standard ? 72.2D : 111.0D);
        define("Corner Radius", style == Plate.ITEM ? 0 : 6); define("Border", false);
        define("Border Color", standard ? -1 : 0xFF000000);
        define("Border Opacity", standard ? 100 : style == Plate.ITEM ? 111 : 159);
        define("Border Thickness", style == Plate.MOMENTUM ? 0.5D : 1.0D);
    }

    @Override public void configure(Map<String, Object> settings) {
        // Computed before super.configure replaces this.settings, because afterwards the two maps
        // would always be the same.
        boolean rebindPlacement = placement == null || this.settings != settings;
        super.configure(settings);
        // Without saved X/Y coordinates, start from the default anchor and offsets.
        if (!settings.containsKey("X") && !settings.containsKey("Y")) {
            settings.putIfAbsent("Anchor", anchor.label);
            settings.putIfAbsent("Offset X", x);
            settings.putIfAbsent("Offset Y", y);
        }
        // The placement is only rebuilt on first configuration or when the settings map changes.
        if (!rebindPlacement) return;
        placement = new HudPlacement(descriptor().name(), null, settings, anchor, x, y);
        placement.legacyPercent(legacyX, legacyY);
    }

    @Override public final List<HudPlacement> hudPlacements() {
        return placement == null ? Collections.<HudPlacement>emptyList()
            : Collections.singletonList(placement);
    }

    abstract void collect();
    boolean columns() { return false; }
    boolean separatePlates() { return false; }
    /** Selects the monospace face when the font is left at its default. */
    boolean centered() { return false; }
    float minHeight() { return 0; }
    float graphHeight() { return 0; }
    void graph(Canvas canvas, float width, float bottom) {}

    /** Builds one line from the text format; pairs supply values for extra tokens. */
    final HudFeature<T>.Line row(
            String label, String value, int labelColor, String... formatPairs) {
        Line line = new Line();
        boolean haveValueColor = flag("Separate Value Color");
        // In column mode with a separate value color or an unchanged template, the caller's label
        // color is replaced by the configured Color.
        if (columns() && (haveValueColor || template.equals(string("Text Format"))))
            labelColor = color("Color");
        int valueColor = haveValueColor ? color("Value Color") : labelColor;
        String custom = string("Label");
        // Hiding the label reduces the format to the value token alone.
        String format = flag("Show Label") ? string("Text Format") : "{value}";
        boolean flipped = flag("Flip Label and Value");
        // Column rows keep the label first and right-align the value.
        if (columns() && format.equals(template) && flag("Show Label") && !flipped) {
            line.text.add(custom.isEmpty() ? label : custom); line.colors.add(labelColor);
            line.text.add(value); line.colors.add(valueColor);
            line.columns = true;
            lines.add(line);
            return line;
        }
        format = HudText.labelOrder(format, custom.isEmpty() ? label : custom, flipped);
        Matcher matcher = TOKEN.matcher(format);
        int cursor = 0;
        // Literal text between tokens takes the label color, and the label and value tokens take
        // their own colors.
        while (matcher.find()) {
            line.add(format.substring(cursor, matcher.start()), labelColor);
            String name = matcher.group(1);
            if (name.equals("label")) line.add(custom.isEmpty() ? label : custom, labelColor);
            else if (name.equals("value")) line.add(value, valueColor);
            else {
                String replacement = null;
                // formatPairs alternates names and replacements, so the pairs max and 20 turn
                // {max} into 20 in the value color; a later duplicate name overrides an earlier
                // one, and an unknown token is drawn verbatim in the label color.
                for (int i = 0; i < formatPairs.length; i += 2)
                    if (formatPairs[i].equals(name)) replacement = formatPairs[i + 1];
                line.add(replacement == null ? matcher.group() : replacement,
                    replacement == null ? labelColor : valueColor);
            }
            cursor = matcher.end();
        }
        line.add(format.substring(cursor), labelColor);
        lines.add(line);
        return line;
    }

    @Override public final void hud(Canvas canvas, Frame frame) {
        // Both are reset before the in-world check, so a frame outside a world leaves no stale
        // lines.
        placement.clearMeasurement();
        lines.clear();
        if (!adapter.game().isInWorld()) return;
        collect();
        if (lines.isEmpty()) return;
        String face = face();
        // Text Scale, from 0.5 to 2, multiplies a 12 pixel base for the monospace face or 13
        // otherwise, so scale 1.5 in the regular face gives 19.5.
        float size = (float) number("Text Scale", 0.5D, 2D, 0.05D)
            * ("hud-mono".equals(face) ? 12 : 13);
        float rowHeight = canvas.lineHeight(face, size);
        float padX = integer("Padding X", 0, 32), padY = integer("Padding Y", 0, 32);
        boolean separate = separatePlates();
        // Separate plates carry their own vertical padding, so each line's slot grows by twice
        // Padding Y while the shared box gets none.
        float plateHeight = rowHeight + (separate ? padY * 2 : 0);
        float contentWidth = graphHeight() > 0 ? 80 : 0;
        // The widest text allowed is the placement's uncapped box width less the padding on both
        // sides.
        float maxWidth = placement.boxWidth(Float.POSITIVE_INFINITY) - padX * 2;
        ToDoubleFunction<String> measure = part -> (double) canvas.textWidth(face, size, part);
        // Values are fitted first; labels get what remains after a 12px gap.
        for (Line line : lines) {
            if (line.columns) {
                // The value is fitted first, and the label gets what remains after the value and a
                // 12 pixel gap.
                String value = HudText.ellipsis(line.text.get(1), measure, maxWidth);
                float labelLimit = maxWidth - (float) measure.applyAsDouble(value) - 12;
                line.text.set(0, HudText.ellipsis(line.text.get(0), measure, labelLimit));
                line.text.set(1, value);
            } else {
                List<String> fitted = HudText.ellipsis(line.text, measure, maxWidth);
                // line.text is final, so a shortened list is copied into it instead of being
                // assigned.
                if (fitted != line.text) { line.text.clear(); line.text.addAll(fitted); }
            }
            contentWidth = Math.max(contentWidth, line.width(canvas, face, size) + (line.columns ? 12 : 0));
        }
        float width = placement.layoutWidth(contentWidth + 2 * padX);
        // Lines are stacked with 2 pixel gaps: three 10 pixel rows on one plate give 34, and with
        // Padding Y 5 the box is 44 unless minHeight is larger.
        float contentHeight = lines.size() * plateHeight + (lines.size() - 1) * 2
            + graphHeight();
        float height = Math.max(minHeight(),
            contentHeight + (separate ? 0 : 2 * padY));
        placement.drawBox(canvas, frame, width, height, () -> {
            if (!separate) plate(canvas, 0, width, height);
            float y = separate ? 0
                : HudText.centered(
                    flag("Center Text Vertically"), 0, height, contentHeight,
                    padY);
            for (Line line : lines) {
                if (separate) plate(canvas, y, width, plateHeight);
                // Column lines are never centered horizontally, since their value is right-aligned
                // against the padding.
                float drawX = HudText.centered(
                    flag("Center Text Horizontally") && !line.columns,
                    0, width, line.width(canvas, face, size), padX);
                float textY = y + (separate ? padY : 0);
                for (int i = 0; i < line.text.size(); i++) {
                    String part = line.text.get(i);
                    if (line.columns && i == 1)
                        drawX = width - padX - canvas.textWidth(face, size, part);
                    int color = alpha(line.colors.get(i),
                        integer("Text Opacity", 0, 100) / 100F);
                    // The shadow is black with 40 percent of the text's alpha, so fully opaque
                    // text gets a shadow alpha of 102.
                    int shadow = flag("Text Shadow")
                        ? Math.round((color >>> 24) * 0.4F) << 24 : 0;
                    canvas.text(face, size, part, drawX, textY, color, color, shadow);
                    drawX += canvas.textWidth(face, size, part);
                }
                y += plateHeight + 2;
            }
            // After the loop, y sits one gap below the last line, and the graph receives y plus
            // graphHeight less 3 as its bottom edge.
            if (graphHeight() > 0) graph(canvas, width, y + graphHeight() - 3);
        });
    }

    private String face() {
        return switch (string("Font")) {
            case "Semibold" -> "bold";
            case "Monospace" -> "hud-mono";
            case "Sans" -> "regular";
            default -> centered() ? "hud-mono" : "regular";
        };
    }

    private void plate(Canvas canvas, float y, float width, float height) {
        boolean bytes = style != Plate.STANDARD;
        int maximum = bytes ? 255 : 100;
        float radius = integer("Corner Radius", 0, 32);
        boolean individual = style == Plate.ITEM;
        float border = flag("Border") ? (float) number(
            "Border Thickness", individual ? 1 : 0.5D, bytes ? 3 : 6, individual ? 1 : 0.5D) : 0;
        // Only ITEM plates shrink the background inside the border, by at most half the shorter
        // side, and reduce the corner radius by the same inset.
        float inset = individual ? Math.min(border, Math.min(width, height) / 2) : 0;
        if (flag("Background")) {
            // Dividing by the scale's maximum gives a fraction, so 72.2 of 100 is 0.722 and 111 of
            // 255 is about 0.435.
            float opacity = (float) number("Background Opacity", 0, maximum, bytes ? 1 : 0.1D)
                / maximum;
            canvas.rounded(inset, y + inset, width - 2 * inset, height - 2 * inset,
                Math.max(0, radius - inset), alpha(color("Background Color"), opacity));
        }
        if (border > 0) {
            float opacity = (float) number("Border Opacity", 0, maximum, bytes ? 1 : 0.1D)
                / maximum;
            canvas.ring(0, y, width, height, radius, border,
                alpha(color("Border Color"), opacity));
        }
    }

    private static int alpha(int argb, float opacity) {
        // Scales the existing alpha and keeps the RGB: 0xFF101010 at 0.722 becomes 0xB8101010,
        // since 255 times 0.722 rounds to 184.
        return Math.round((argb >>> 24) * opacity) << 24 | (argb & 0x00FF_FFFF);
    }
}
