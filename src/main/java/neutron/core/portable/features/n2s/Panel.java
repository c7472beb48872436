/*
 * Adds HUD layout and theming on top of Feature. The constructor declares every appearance setting
 * with plate-specific defaults, and shared helpers read them on each frame to size text, color
 * labels and draw the background plate. hud clears the placement's measurement and then calls the
 * subclass draw, which relies on font, label, lineHeight and plate. HudPlacement reads and writes
 * the same settings through a forwarding map, so layout edits and configure act on one store.
 */
package neutron.core.portable.features.n2s;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;

/** A version-agnostic HUD panel with a stable portable settings contract. */
abstract class Panel extends Feature {

    /** The visual family drawn under a panel's content. */
    enum Plate {
        STANDARD,
        COUNTER,
        BYTE_COUNTER,
        SIDEBAR
    }

    private final Plate plate;
    private final HudLayout.Anchor anchor;
    private final int offsetX, offsetY;

    final HudFormat format;
    static final float LINE_GAP = 2;
    final HudPlacement placement;

    Panel(String hyphenId, Class<?> portInterface, Plate plate, HudLayout.Anchor anchor,
            int offsetX, int offsetY, int fractionX, int fractionY, int defaultPadX,
            int defaultPadY, int defaultColor, String defaultTemplate) {
        super(hyphenId, portInterface);
        define("Background Width", HudWidth.defaultValue(hyphenId));
        this.plate = plate;
        this.anchor = anchor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        format = new HudFormat(this, "", defaultTemplate);

        boolean standard = plate == Plate.STANDARD;
        boolean bytes = plate == Plate.BYTE_COUNTER;
        int plateAlpha = standard ? 184 : 111;
        define("Color", defaultColor);
        define("Text Shadow", true);
        define("Text Opacity", 100);
        define("Font", "Default");
        define("Text Scale", 1);
        define("Center Text Horizontally", HudText.centeredByDefault(hyphenId));
        define("Center Text Vertically", HudText.verticallyCenteredByDefault(hyphenId));
        define("Flip Label and Value", false);
        define("Scale", 1);
        define("Background", true);
        define("Padding X", defaultPadX);
        define("Padding Y", defaultPadY);
        define("Background Color", standard ? 0xFF101010 : 0xFF000000);
        // Byte plates keep raw alpha 111. Other plates convert to a percent with one decimal:
        // STANDARD 184 becomes round(721.57)/10 = 72.2, and COUNTER 111 becomes 43.5.
        define("Background Opacity", bytes ? plateAlpha
                : Math.round(plateAlpha * 1000 / 255.0) / 10.0);
        define("Corner Radius", 6);
        define("Border", false);
        define("Border Color", standard ? 0xFFFFFFFF : 0xFF000000);
        // As with Background Opacity, the default must match the scale plateOpacity reads: 0-255
        // for byte plates and 0-100 for the rest.
        define("Border Opacity", bytes ? 159 : standard ? 100 : 62.4);
        define("Border Thickness", standard ? 1 : 0.5);
        define("Label", "");
        define("Show Label", true);
        define("Text Format", defaultTemplate);
        define("Separate Value Color", false);
        define("Value Color", defaultColor);
        // Each call is forwarded to whatever map settings points to at call time. The placement
        // then keeps working after configure replaces the defaults map, which settings still is at
        // this point, with the caller's map.
        Map<String, Object> live = new AbstractMap<>() {
            @Override
            public Set<Entry<String, Object>> entrySet() {
                return Panel.this.settings.entrySet();
            }

            @Override
            public Object get(Object key) {
                return Panel.this.settings.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                return Panel.this.settings.put(key, value);
            }

            @Override
            public Object remove(Object key) {
                return Panel.this.settings.remove(key);
            }

            @Override
            public boolean containsKey(Object key) {
                return Panel.this.settings.containsKey(key);
            }
        };
        placement = new HudPlacement(hyphenId, null, live, anchor, offsetX, offsetY);
        placement.legacyPercent(fractionX, fractionY);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        super.configure(settings);
        // When the stored settings already hold X or Y, no Anchor or Offset defaults are added
        // here.
        if (!settings.containsKey("X") && !settings.containsKey("Y")) {
            settings.putIfAbsent("Anchor", anchor.label);
            settings.putIfAbsent("Offset X", offsetX);
            settings.putIfAbsent("Offset Y", offsetY);
        }
    }

    @Override
    public List<HudPlacement> hudPlacements() {
        return Collections.singletonList(placement);
    }

    final float padX() {
        return number("Padding X", 0, 32, 1);
    }

    final float padY() {
        return number("Padding Y", 0, 32, 1);
    }

    /** Converts the byte and percent opacity scales into one effective alpha. */
    private float plateOpacity(String key) {
        boolean bytes = plate == Plate.BYTE_COUNTER;
        int max = bytes ? 255 : 100;
        // A STANDARD plate at 72.2 gives .722, and a BYTE_COUNTER plate at 111 gives 111/255,
        // about .435.
        return (float) (number(key, 0, max, bytes ? 1 : .1) / max);
    }

    static int alpha(int color, float opacity) {
        // Opacity is expected in 0..1, and the source alpha byte is replaced. For example,
        // alpha(0xFF101010, .722) gives round(184.11)=184, so the result is 0xB8101010.
        return Math.round(opacity * 255) << 24 | color & 0xFFFFFF;
    }

    @Override
    public final void hud(Canvas canvas, Frame frame) {
        // This is final, so every panel clears the placement's measurement before its own draw
        // runs.
        placement.clearMeasurement();
        draw(canvas, frame);
    }

    abstract void draw(Canvas canvas, Frame frame);

    /** Whether either configured side of the plate is actually visible. */
    final boolean framed() {
        return on("Background") || on("Border");
    }

    final int color() {
        return color("Color");
    }

    final float textX(float sourceX, float width, float textWidth, float defaultX) {
        return HudText.centered(on("Center Text Horizontally"), sourceX, width, textWidth, defaultX);
    }

    final float textY(float sourceY, float height, float textHeight, float defaultY) {
        return HudText.centered(on("Center Text Vertically"), sourceY, height, textHeight, defaultY);
    }

    /** Resolves the named HUD font and user text-scale setting. */
    final HudFont font(Canvas canvas, UiFont defaultFont) {
        // string returns "Default" for invalid names, and that falls to defaultFont like any
        // unknown name.
        UiFont font = switch (string("Font")) {
            case "Sans" -> UiFont.CAPTION;
            case "Monospace" -> UiFont.VALUE;
            case "Semibold" -> UiFont.SEMIBOLD;
            default -> defaultFont;
        };
        return new HudFont(canvas, font, (float) number("Text Scale", .5, 2, .05));
    }

    /** Draws one themed label line without changing the caller's vertical layout. */
    final void label(Canvas c, HudFont font, String text, float x, float y, int color) {
        float opacity = (float) (number("Text Opacity", 0, 100, 1) / 100);
        // The shadow is black at 40% of the text opacity, so Text Opacity 50 gives a shadow alpha
        // of round(.2*255)=51.
        int shadow = on("Text Shadow") ? alpha(0, .4f * opacity) : 0;
        // Text opacity is multiplied by the color's own alpha. Colors from color() are opaque, so
        // usually only Text Opacity applies.
        int foreground = alpha(color, opacity * (color >>> 24) / 255f);
        c.text(font.face, font.size, text, x, y, foreground, foreground, shadow);
    }

    /** The uniform spacing shared by subclasses that draw several text rows. */
    final float lineHeight(HudFont font, int lines) {
        // Gaps fall only between rows. Three rows at drawHeight 9 give 27 + 2*2 = 31, and zero
        // rows give 0.
        return lines * font.drawHeight + Math.max(0, lines - 1) * LINE_GAP;
    }

    /** Draws the optional background and border plate using live panel settings. */
    final void plate(Canvas c, float w, float h) {
        // Background and border share one radius, and both span 0,0 to w,h.
        float radius = (float) number("Corner Radius", 0, 32, 1);
        if (on("Background")) {
            c.rounded(0, 0, w, h, radius,
                    alpha(color("Background Color"), plateOpacity("Background Opacity")));
        }
        if (on("Border")) {
            // Thickness steps by .5, up to 6 on STANDARD plates and up to 3 on the others.
            c.ring(0, 0, w, h, radius, (float) number("Border Thickness", .5,
                    plate == Plate.STANDARD ? 6 : 3, .5), alpha(color("Border Color"),
                            plateOpacity("Border Opacity")));
        }
    }
}
