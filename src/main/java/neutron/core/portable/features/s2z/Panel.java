/*
 * Draws one HUD box per module: the constructor registers look settings whose defaults depend on
 * the chosen Style, and exposes a single HudPlacement that reads and writes layout straight
 * through the feature's values map. Each frame, hud() clears the placement's measurement and calls
 * the subclass draw() only while in a world. Subclasses then build their output from the helpers.
 * font() picks a face, placed() positions and scales the box, plate() paints background and
 * border, textX/textY align text, and label() draws text with shared opacity and shadow.
 * drawValues() combines all of these to stack rows of text.
 */
package neutron.core.portable.features.s2z;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;

/** Shared base for compact HUD-panel modules. */
abstract class Panel extends Feature {
    final HudPlacement placement;
    private final ColorSetting color;
    private final ColorSetting fill;
    private final ColorSetting outline;
    final BoolSetting background;
    final BoolSetting border;
    final NumberSetting fillOpacity;
    final NumberSetting borderOpacity;
    final NumberSetting thickness;
    final NumberSetting radius;
    final NumberSetting paddingX;
    final NumberSetting paddingY;
    private final BoolSetting centerHorizontal;
    private final BoolSetting centerVertical;
    /**
     * These field initializers run before the constructor body, so the text settings are
     * registered ahead of Color and the box settings.
     */
    private final BoolSetting shadow = register(new BoolSetting("Text Shadow", true));
    private final NumberSetting textOpacity = register(
            new NumberSetting("Text Opacity", 0, 100, 1, 100));
    private final NumberSetting textScale =
            register(new NumberSetting("Text Scale", 0.5, 2, 0.05, 1));
    private final ModeSetting font = register(new ModeSetting("Font",
            new String[] {"Default", "Sans", "Semibold", "Monospace"}, "Default"));

    /** Selects the default look of a panel's settings. */
    enum Style { STANDARD, COUNTER, BYTE_COUNTER, CUSTOM }

    Panel(VersionAdapter game, String name, HudLayout.Anchor anchor, int x, int y,
          int xPercent, int yPercent, int fillArgb, Style style,
          Class<?>... unavailableOn) {
        super(game, name, unavailableOn);
        defaults.put("Background Width", (double) HudWidth.defaultValue(name));
        // The anonymous map stores nothing itself. Every read, write, removal and iteration goes
        // to the feature's values map, so layout that the placement changes is held in the same
        // map as the other settings.
        placement = new HudPlacement(name, null, new AbstractMap<String, Object>() {
            @Override public Set<Map.Entry<String, Object>> entrySet() {
                return values.entrySet();
            }
            @Override public Object put(String key, Object value) {
                return values.put(key, value);
            }
            @Override public Object remove(Object key) {
                return values.remove(key);
            }
            @Override public Object get(Object key) {
                return values.get(key);
            }
            @Override public boolean containsKey(Object key) {
                return values.containsKey(key);
            }
        }, anchor, x, y);
        placement.legacyPercent(xPercent, yPercent);
        defaults.put("Anchor", anchor.label);
        defaults.put("Offset X", (double) x);
        defaults.put("Offset Y", (double) y);
        defaults.put("Scale", 1.0D);

        // CUSTOM counts as wideByte too, while COUNTER is neither standard nor wideByte, so it
        // gets percent ranges with the non-standard colours.
        boolean customStyle = style == Style.CUSTOM;
        boolean standardStyle = style == Style.STANDARD;
        boolean wideByte = customStyle || style == Style.BYTE_COUNTER;
        color = register(new ColorSetting("Color", fillArgb));
        centerHorizontal =
                register(new BoolSetting("Center Text Horizontally", HudText.centeredByDefault(name)));
        centerVertical =
                register(new BoolSetting("Center Text Vertically", HudText.verticallyCenteredByDefault(name)));
        background = register(new BoolSetting("Background", true));
        paddingX = register(new NumberSetting("Padding X", 0, 32, 1, customStyle ? 0 : 8));
        paddingY = register(new NumberSetting("Padding Y", 0, 32, 1, customStyle ? 0 : 5));
        // The background colour carries its own top byte, which the opacity defaults below reuse.
        int standardFill = standardStyle ? 0xB8101010 : 0x6F000000;
        fill = register(new ColorSetting("Background Color", customStyle ? 0 : standardFill));
        // Byte styles use a 0–255 range with step 1, and the others use a 0–100 percent range with
        // step 0.1. For COUNTER, standardFill is 0x6F000000, so the top byte is 111 and the
        // default becomes 111 × 100 / 255 ≈ 43.5. BYTE_COUNTER keeps 111 as is, and CUSTOM starts
        // at 128.
        fillOpacity = register(new NumberSetting("Background Opacity", 0, wideByte ? 255 : 100,
                wideByte ? 1 : 0.1,
                customStyle ? 128 : wideByte ? standardFill >>> 24
                        : (standardFill >>> 24) * 100D / 255D));
        radius = register(new NumberSetting("Corner Radius", 0, 32, 1, customStyle ? 0 : 6));
        border = register(new BoolSetting("Border", false));
        outline = register(new ColorSetting("Border Color", standardStyle ? 0xFFFFFF : 0));
        // Same scale split as the fill. Byte styles default to 0x9F (159), STANDARD to a full 100
        // percent, and COUNTER to 159 × 100 / 255 ≈ 62.4.
        borderOpacity = register(new NumberSetting("Border Opacity", 0, wideByte ? 255 : 100,
                wideByte ? 1 : 0.1,
                wideByte ? 0x9F : standardStyle ? 100 : 0x9F * 100D / 255D));
        // Per style, the arguments set minimum, maximum, step and default. CUSTOM gets 1–3 in
        // whole steps with default 1, STANDARD gets 0.5–6 with default 1, and the rest get 0.5–3
        // with default 0.5.
        thickness = register(new NumberSetting("Border Thickness", customStyle ? 1 : 0.5,
                standardStyle ? 6 : 3, customStyle ? 1 : 0.5,
                standardStyle || customStyle ? 1 : 0.5));
    }

    @Override public List<HudPlacement> hudPlacements() {
        return Collections.singletonList(placement);
    }

    /**
     * Clearing comes first on every frame, so a frame spent outside a world leaves no stale
     * measurement behind.
     */
    @Override public final void hud(Canvas canvas, Frame frame) {
        placement.clearMeasurement();
        if (game.isInWorld()) draw(canvas, frame);
    }

    abstract void draw(Canvas canvas, Frame frame);

    final int color() {
        return color.get();
    }

    /**
     * Any mode value other than the three named faces, including "Default", falls back to the
     * caller's font role. The result is scaled by Text Scale.
     */
    final HudFont font(Canvas canvas, UiFont fallback) {
        UiFont face = switch (font.get()) {
            case "Sans" -> UiFont.CAPTION;
            case "Semibold" -> UiFont.SEMIBOLD;
            case "Monospace" -> UiFont.VALUE;
            default -> fallback;
        };
        return new HudFont(canvas, face, textScale.getFloat());
    }

    /**
     * The runnable runs inside drawBox, so drawing code works in box-local coordinates starting at
     * 0,0.
     */
    final void placed(Canvas canvas, Frame frame, float width, float height, Runnable draw) {
        placement.drawBox(canvas, frame, width, height, draw);
    }

    /**
     * With clipToHollow and the border on, the fill shrinks inward by the border thickness so it
     * sits inside the ring. For example, width 100, thickness 2 and radius 6 give a fill at 2,2
     * sized 96 wide with radius 4. The inner radius is clamped at 0.
     */
    final void plate(Canvas canvas, float width, float height, boolean clipToHollow) {
        float cornerRadius = radius.getFloat();
        float borderInset = clipToHollow && border.isOn() ? thickness.getFloat() : 0;
        if (background.isOn()) {
            canvas.rounded(borderInset, borderInset, width - 2 * borderInset, height - 2 * borderInset,
                    Math.max(0, cornerRadius - borderInset),
                    alpha(fill.get(), fillOpacity.fraction()));
        }
        if (border.isOn()) {
            canvas.ring(0, 0, width, height, cornerRadius, thickness.getFloat(),
                    alpha(outline.get(), borderOpacity.fraction()));
        }
    }

    /**
     * Scales only the top byte by the fraction and keeps the low 24 bits; the unsigned shift keeps
     * a high byte positive. For example, 0x80FFFFFF at 0.5 becomes 0x40FFFFFF.
     */
    private static int alpha(int rgb, float fraction) {
        return Math.round((rgb >>> 24) * fraction) << 24 | (rgb & 0x00FFFFFF);
    }

    final float textX(float boxX, float boxWidth, float textWidth, float inset) {
        return HudText.centered(centerHorizontal.isOn(), boxX, boxWidth, textWidth, inset);
    }

    final float textY(float boxY, float boxHeight, float textHeight, float inset) {
        return HudText.centered(centerVertical.isOn(), boxY, boxHeight, textHeight, inset);
    }

    /**
     * Empty text draws nothing. The shadow colour fades with the same text opacity, and a shade of
     * 0 is passed when the shadow is off.
     */
    final void label(Canvas canvas, HudFont font, String text, float x, float y, int rgb) {
        if (text.isEmpty()) return;
        int shade = shadow.isOn() ? alpha(0x66000000, textOpacity.fraction()) : 0;
        rgb = alpha(rgb, textOpacity.fraction());
        canvas.text(font.face, font.size, text, x, y, rgb, rgb, shade);
    }

    /** Draws stacked rows on a panel plate, shortening rows that do not fit. */
    final void drawValues(Canvas canvas, Frame frame, HudFormat format, int valueColor,
                          HudFormat.Line... rows) {
        // Uses the VALUE role, so the "Default" font mode draws rows in that face.
        drawValues(canvas, frame, UiFont.VALUE, format, valueColor, rows);
    }

    /** Variant with an explicit font role. */
    final void drawValues(Canvas canvas, Frame frame, UiFont fontRole, HudFormat format,
                          int valueColor, HudFormat.Line... rows) {
        HudFont font = font(canvas, fontRole);
        // The width comes from the placement, while the height is computed from the row count plus
        // top and bottom padding.
        float width = placement.boxWidth(0);
        float height = lineHeight(font, rows.length) + 2 * paddingY.getFloat();
        placed(canvas, frame, width, height, () -> {
            plate(canvas, width, height, false);
            float textHeight = lineHeight(font, rows.length);
            float y = textY(0, height, textHeight, paddingY.getFloat());
            for (HudFormat.Line row : rows) {
                // Each row is shortened to the width left after horizontal padding on both sides,
                // then aligned using its shortened width.
                row = row.ellipsis(font, width - 2 * paddingX.getFloat());
                format.draw(canvas, font, row, textX(0, width, row.width(font), paddingX.getFloat()),
                        y, valueColor);
                // The 2-pixel gap after each row must match lineHeight, or the vertical centring
                // would be off.
                y += font.drawHeight + 2;
            }
        });
    }

    /**
     * Row heights plus a 2-pixel gap between neighbouring rows. Three rows of height 9 give 27 + 4
     * = 31, and zero rows give 0.
     */
    final float lineHeight(HudFont font, int lines) {
        return font.drawHeight * lines + 2 * Math.max(0, lines - 1);
    }
}
