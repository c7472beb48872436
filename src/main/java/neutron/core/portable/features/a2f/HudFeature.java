/*
 * Shared base for features drawn as one HUD panel. The constructor defines the common style
 * settings, and the Plate kind picks background and border defaults. configure builds the
 * HudPlacement that positions the panel, and panel draws the background, the border and then the
 * caller's body through it. format turns the Text Format template into a Line of coloured runs,
 * and counter combines these steps to fit and draw a one-line value. placement is null until
 * configure, so drawing needs configure first.
 */
package neutron.core.portable.features.a2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;

abstract class HudFeature extends Feature {
    /**
     * BYTE_COUNTER keeps opacities on a 0–255 scale; the other kinds use percentages, and STANDARD
     * alone gets the lighter plate colours and thicker border range.
     */
    enum Plate { STANDARD, COUNTER, BYTE_COUNTER }
    /**
     * Matches placeholders such as {label} or {value}; group 1 is the bare name.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)\\}");
    private final Plate plate;
    private final HudLayout.Anchor anchor;
    private final int offsetX, offsetY, oldX, oldY, defaultSize;
    private final String defaultLabel;
    HudPlacement placement;

    HudFeature(String name, Class<?> port, Plate plate, HudLayout.Anchor anchor, int offsetX, int offsetY,
            int oldX, int oldY, int paddingX, int paddingY, boolean background, String label,
            String defaultFormat, int size) {
        super(name, port); define("Background Width", HudWidth.defaultValue(name));
        this.plate = plate; this.anchor = anchor; this.offsetX = offsetX; this.offsetY = offsetY;
        this.oldX = oldX; this.oldY = oldY; this.defaultLabel = label; defaultSize = size;
        // Here counter means BYTE_COUNTER only, which decides the opacity scale below.
        boolean standard = plate == Plate.STANDARD, counter = plate == Plate.BYTE_COUNTER;
        int alpha = standard ? 184 : 111;
        define("Color", -1); define("Text Shadow", true); define("Text Opacity", 100); define("Font", "Default");
        define("Text Scale", 1); define("Center Text Horizontally", HudText.centeredByDefault(name));
        define("Center Text Vertically", HudText.verticallyCenteredByDefault(name));
        define("Flip Label and Value", false); define("Scale", 1); define("Background", background);
        define("Padding X", paddingX); define("Padding Y", paddingY);
        define("Background Color", standard ? 0xFF101010 : 0xFF000000);
        // BYTE_COUNTER stores the raw alpha 111. Otherwise the alpha becomes a percentage with one
        // decimal: 184 × 1000 / 255 = 721.57, which rounds to 722 and gives 72.2; 111 gives 43.5.
        define("Background Opacity", counter ? (double) alpha : Math.round(alpha * 1000 / 255.0) / 10.0);
        define("Corner Radius", 6); define("Border", false); define("Border Color", standard ? 0xFFFFFFFF : 0xFF000000);
        define("Border Opacity", counter ? 159.0 : standard ? 100.0 : 62.4);
        define("Border Thickness", standard ? 1.0 : 0.5); define("Label", label); define("Show Label", true);
        define("Text Format", defaultFormat); define("Separate Value Color", false); define("Value Color", -1);
    }

    @Override public void configure(Map<String, Object> values) {
        // Checked before super.configure replaces settings: a new placement is built on the first
        // call or for a different map, while reconfiguring with the same map keeps it.
        boolean reset = placement == null || settings != values;
        super.configure(values);
        // Anchor and offsets are filled in only when neither X nor Y is stored, so maps that
        // already hold coordinates keep them.
        if (!values.containsKey("X") && !values.containsKey("Y")) {
            values.putIfAbsent("Anchor", anchor.label); values.putIfAbsent("Offset X", offsetX); values.putIfAbsent("Offset Y", offsetY);
        }
        if (reset) { placement = new HudPlacement(descriptor().name(), null, values, anchor, offsetX, offsetY);
            placement.legacyPercent(oldX, oldY); }
    }

    @Override public List<HudPlacement> hudPlacements() { return Collections.singletonList(placement); }

    final float textX(float x, float width, float content, float padding) {
        return HudText.centered(on("Center Text Horizontally"), x, width, content, padding);
    }
    final float textY(float y, float height, float content, float padding) {
        return HudText.centered(on("Center Text Vertically"), y, height, content, padding);
    }

    final float padX() { return number("Padding X", 0, 32, 1); } final float padY() { return number("Padding Y", 0, 32, 1); }
    private float plateOpacity(String key) {
        boolean counter = plate == Plate.BYTE_COUNTER; int max = counter ? 255 : 100;
        // Converts to a 0–1 fraction; byte counters snap to whole units of 255 and others to 0.1
        // percent, so 72.2 becomes 0.722.
        return number(key, 0, max, counter ? 1 : 0.1) / max;
    }
    /**
     * Puts the opacity in the top byte over the 24-bit colour; opacity 0.5 gives round(127.5) =
     * 128, i.e. alpha 0x80.
     */
    static int alpha(int rgb, float opacity) { return Math.round(255 * opacity) << 24 | rgb & 0xFFFFFF; }

    /**
     * Background and border are painted inside placement.draw before body, so text lands on top;
     * coordinates inside are relative to the panel's own origin.
     */
    final void panel(Canvas c, Frame frame, float w, float h, Runnable body) {
        placement.draw(c, frame, w, h, () -> {
            float radius = number("Corner Radius", 0, 32, 1);
            if (on("Background")) c.rounded(0, 0, w, h, radius, alpha(color("Background Color"), plateOpacity("Background Opacity")));
            // Border thickness goes up to 6 for STANDARD and 3 otherwise, in 0.5 steps.
            if (on("Border")) c.ring(0, 0, w, h, radius,
                    number("Border Thickness", 0.5, plate == Plate.STANDARD ? 6 : 3, 0.5),
                    alpha(color("Border Color"), plateOpacity("Border Opacity")));
            body.run();
        });
    }

    private String face() {
        return switch (string("Font")) {
            case "Semibold" -> "bold";
            case "Sans" -> "regular";
            case "Monospace" -> "hud-mono";
            // Default or unknown fonts use regular for features with base size 13 and hud-mono
            // otherwise.
            default -> defaultSize == 13 ? "regular" : "hud-mono";
        };
    }
    private float size() {
        String font = string("Font");
        // Explicit fonts have fixed base sizes (12 for Monospace, 13 for Sans and Semibold) before
        // Text Scale; Sans at scale 1.5 is 19.5.
        int base = "Monospace".equals(font) ? 12 : "Sans".equals(font) || "Semibold".equals(font) ? 13 : defaultSize;
        return base * number("Text Scale", 0.5, 2, 0.05);
    }
    final float lineHeight(Canvas c) { return c.lineHeight(face(), size()); }
    final float width(Canvas c, String text) { return c.textWidth(face(), size(), text); }
    final String label(String configured) {
        if (!on("Show Label")) return ""; String value = string("Label");
        // The caller's label wins unless the user has changed Label away from the constructor
        // default.
        return defaultLabel.equals(value) ? configured : value;
    }

    /**
     * Holds text runs with a parallel colours list: colors at index i belongs to parts at index i.
     */
    final class Line {
        final List<String> parts = new ArrayList<>(); final List<Integer> colors = new ArrayList<>();
        void add(String part, int color) {
            // Empty runs are dropped, and a run in the same colour as the previous one is merged
            // into it, so neighbouring runs always differ in colour.
            if (part.isEmpty()) return; int last = parts.size() - 1;
            if (last >= 0 && colors.get(last) == color) parts.set(last, parts.get(last) + part);
            else { parts.add(part); colors.add(color); }
        }
        float width(Canvas c) { float total = 0; for (String part : parts) total += HudFeature.this.width(c, part); return total; }
        void fit(Canvas c, float available) {
            List<String> fitted = HudText.ellipsis(parts, text -> HudFeature.this.width(c, text), available);
            // The identity check skips work when ellipsis returned the list unchanged; otherwise
            // colors is cut to the new run count to stay parallel.
            if (fitted == parts) return; parts.clear(); parts.addAll(fitted);
            colors.subList(parts.size(), colors.size()).clear();
        }
        void draw(Canvas c, float x, float y) { draw(c, x, y, 1); }
        void draw(Canvas c, float x, float y, float fade) {
            // fade scales Text Opacity; the shadow is black at 40 percent of the resulting
            // opacity, or absent when Text Shadow is off.
            float opacity = fade * HudFeature.this.number("Text Opacity", 0, 100, 1) / 100;
            for (int index = 0; index < parts.size(); index++) {
                String part = parts.get(index);
                int shadow = HudFeature.this.on("Text Shadow") ? HudFeature.alpha(0, 0.4f * opacity) : 0;
                int ink = HudFeature.alpha(colors.get(index), opacity);
                c.text(HudFeature.this.face(), HudFeature.this.size(), part, x, y, ink, ink, shadow);
                x += HudFeature.this.width(c, part);
            }
        }
    }

    final Line format(String label, String value, String field, String customLabel,
                      String customValue, boolean bypass, boolean brackets) {
        // With bypass or Show Label off, the template shrinks to just the value.
        String valueFormat = bypass || !on("Show Label") ? "{value}" : string("Text Format");
        Line line = new Line();
        int color = color("Color"); int valueColor = on("Separate Value Color") ? color("Value Color") : color;
        if (brackets) line.add("[", color("Bracket Color"));
        valueFormat = HudText.labelOrder(valueFormat, label(label), on("Flip Label and Value"));
        Matcher matcher = TOKEN.matcher(valueFormat); int previous = 0;
        // Literal text between tokens takes the main colour. {label}, {value}, {name} when field
        // is set, and the caller's custom token expand; unknown tokens are kept verbatim. For
        // example, "{label}: {value}" with FPS and 60 gives "FPS: " in the main colour and "60" in
        // the value colour.
        while (matcher.find()) {
            line.add(valueFormat.substring(previous, matcher.start()), color); String key = matcher.group(1);
            if ("label".equals(key)) line.add(label(label), color);
            else if ("value".equals(key)) line.add(value, valueColor);
            else if ("name".equals(key) && field != null) line.add(field, valueColor);
            else if (key.equals(customLabel)) line.add(customValue, valueColor);
            else line.add(matcher.group(), color);
            previous = matcher.end();
        }
        line.add(valueFormat.substring(previous), color);
        if (brackets) line.add("]", color("Bracket Color"));
        return line;
    }

    /**
     * counter reads Brackets, Bracket Color and Static Background Height, so counter features must
     * call this in their constructor.
     */
    final void counterDefaults(int backgroundHeight) {
        define("Brackets", true); define("Bracket Color", -1); define("Static Background Width", true);
        define("Static Background Height", true); define("Background Height", backgroundHeight);
    }

    final void counter(Canvas c, Frame frame, String value, boolean bypass) {
        boolean byteCounter = plate == Plate.BYTE_COUNTER;
        // Only byte counters count the border thickness as extra padding.
        float thickness = byteCounter && on("Border") ? number("Border Thickness", 0.5, 3, 0.5) : 0;
        boolean framed = on("Background") || on("Border");
        Line line = format(defaultLabel, value, null, null, null, bypass, on("Brackets"));
        // The line is shortened to the placement's box width minus padding on both sides before it
        // is measured.
        line.fit(c, placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * (padX() + thickness));
        // Content width is rounded up to whole units before the padding is added.
        float content = line.width(c), height = lineHeight(c), width = placement.layoutWidth((float) Math.ceil(content) + 2 * (padX() + thickness));
        // Height is at least the text plus padding. When a background or border shows and Static
        // Background Height is on, it is also at least Background Height, which ranges 10–22 for
        // byte counters and 18–64 otherwise.
        float panelHeight = Math.max(height + 2 * (padY() + thickness),
                framed && on("Static Background Height") ? number("Background Height", byteCounter ? 10 : 18, byteCounter ? 22 : 64, 1) : 0);
        panel(c, frame, width, panelHeight, () -> line.draw(c, textX(0, width, content, padX() + thickness),
                textY(0, panelHeight, height, padY() + thickness)));
    }
}
