/*
 * Lays out and hit-tests the floating panel for the selected part. Contents are authored in a
 * fixed 176x196 design space. The constructor picks a spot beside the part and a uniform scale of
 * at most 1 that fits the screen. Every hit test maps a screen point back into design space by
 * subtracting the panel origin and dividing by scale, which matches the transform draw uses. While
 * the part is hidden, only the top 69 design units (name and Show button) are drawn and clickable.
 */
package neutron.core.portable.hudedit;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;

final class SelectionPane {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 196;
    /**
     * These rectangles are in design-space units, relative to the panel's top-left corner.
     */
    private static final HudLayout.Bounds SLIDER = new HudLayout.Bounds(13, 133, 150, 19);
    private static final PixelRect RESET = new PixelRect(11, 160, 99, 25);
    private static final PixelRect RESET_SCALE = new PixelRect(83, 113, 82, 18);
    private static final PixelRect HIDE = new PixelRect(116, 160, 49, 25);
    private static final PixelRect SHOW = new PixelRect(11, 33, 154, 25);

    private final HudLayout.Bounds bounds;
    private final float scale;

    SelectionPane(HudLayout.Bounds part, int width, int height) {
        // The panel shrinks but never grows. On a 1920x88 screen the scale is min(1, 1920/176,
        // 88/196), about 0.449.
        scale = Math.min(1, Math.min(width / (float) WIDTH, height / (float) HEIGHT));
        float w = WIDTH * scale;
        float h = HEIGHT * scale;
        float right = part.x + part.width + 14;
        // The panel goes 14 pixels right of the part if it fits there, and otherwise 14 pixels to
        // its left.
        float x = right + w <= width ? right : part.x - w - 14;
        float y = part.y;
        // When the left side spills off screen too, the panel is centered on the part horizontally
        // and placed above it if there is room, otherwise below.
        if (x < 0) {
            x = part.x + (part.width - w) / 2;
            y = part.y >= h + 14 ? part.y - h - 14 : part.y + part.height + 14;
        }
        bounds = new HudLayout.Bounds(Math.round(x), Math.round(y), w, h).onScreen(width, height);
    }

    boolean contains(float x, float y, boolean visible) {
        // A hidden part's pane only accepts points in its short top strip, matching the reduced
        // height draw paints.
        return bounds.contains(x, y) && (visible || y < bounds.y + 69 * scale);
    }

    boolean visibilityAt(float x, float y, boolean visible) {
        // The same hit test checks Hide or Show depending on which one draw shows for the current
        // visibility.
        return over(visible ? HIDE : SHOW, x, y);
    }

    boolean resetAt(float x, float y) {
        return over(RESET, x, y);
    }

    boolean resetScaleAt(float x, float y) {
        return over(RESET_SCALE, x, y);
    }

    private boolean over(PixelRect rect, float x, float y) {
        return rect.contains((x - bounds.x) / scale, (y - bounds.y) / scale);
    }

    private void button(UiFrame ui, PixelRect rect, String label, float x, float y) {
        ui.canvas.rounded(
                rect.x,
                rect.y,
                rect.width,
                rect.height,
                5.0F,
                over(rect, x, y) ? 0xFF303030 : 0xFF202020);
        ui.centeredText(
                UiFont.CAPTION,
                ui.ellipsis(UiFont.CAPTION, label, rect.width - 10),
                rect,
                -1);
    }

    private static HudLayout.Bounds cell(HudLayout.Anchor anchor) {
        // Lays anchors on a grid from their x and y: anchor values 0, 0.5 and 1 give columns at
        // 38, 73 and 108, and rows at 36, 62 and 88.
        return new HudLayout.Bounds(38 + anchor.x * 70, 36 + anchor.y * 52, 29, 21);
    }

    HudLayout.Anchor anchorAt(float x, float y) {
        // Returns the first cell containing the point, or null outside every cell.
        for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
            if (cell(anchor).contains((x - bounds.x) / scale, (y - bounds.y) / scale)) {
                return anchor;
            }
        }
        return null;
    }

    boolean sliderAt(float x, float y) {
        return SLIDER.contains((x - bounds.x) / scale, (y - bounds.y) / scale);
    }

    /**
     * A linear map from the track to MIN..MAX that is not clamped here, so points past the ends go
     * out of range until setScale clamps them. Design x = SLIDER.x + 75 gives 0.5 + 1.5 × 0.5 =
     * 1.25.
     */
    double sliderScale(float x) {
        return HudPlacement.MIN_SCALE
                + (HudPlacement.MAX_SCALE - HudPlacement.MIN_SCALE)
                        * ((x - bounds.x) / scale - SLIDER.x) / SLIDER.width;
    }

    void draw(UiFrame ui, UiTheme theme, HudPlacement part, float x, float y) {
        HudLayout.Anchor hovered = anchorAt(x, y);
        Canvas c = ui.canvas;
        ui.transformed(bounds.x, bounds.y, scale, scale, 0, () -> {
            // A hidden part gets a pane cut to the 69-unit strip that contains only the name and
            // Show.
            int height = part.visible() ? HEIGHT : 69;
            c.rounded(0, 0, WIDTH, height, 8.0F, 0xFF101010);
            c.ring(0, 0, WIDTH, height, 8.0F, 1, 0x14FFFFFF);
            ui.text(
                    UiFont.SEMIBOLD,
                    ui.ellipsis(UiFont.SEMIBOLD, part.name, 152),
                    12,
                    11,
                    -1);
            // Returning from the lambda stops drawing after the Show button.
            if (!part.visible()) {
                button(ui, SHOW, "Show", x, y);
                return;
            }
            button(ui, RESET, "Reset position", x, y);
            button(ui, HIDE, "Hide", x, y);
            for (HudLayout.Anchor anchor : HudLayout.Anchor.values()) {
                HudLayout.Bounds b = cell(anchor);
                boolean active = anchor == part.anchor();
                // The active cell uses the theme accent's RGB with a fixed alpha byte.
                int fill = active
                        ? 0x24000000 | (theme.accent & 0x00FFFFFF)
                        : hovered == anchor ? 0x0AFFFFFF : 0xFF202020;
                c.rounded(b.x, b.y, b.width, b.height, 4.0F, fill);
                c.rounded(
                        b.x + 12,
                        b.y + 8,
                        5,
                        5,
                        3,
                        active ? theme.accent : 0xFFAAAAAA);
            }
            double value = part.scale();
            button(ui, RESET_SCALE, "Reset scale", x, y);
            ui.text(
                    UiFont.CAPTION,
                    "Scale  " + Math.round(value * 100) + "%",
                    SLIDER.x,
                    SLIDER.y - 13,
                    -1);
            // 1.5 is MAX_SCALE minus MIN_SCALE. A scale of 1.0 fills (0.5/1.5) × 150 = 50 units of
            // the track.
            float fill = (float) ((value - HudPlacement.MIN_SCALE) / 1.5) * SLIDER.width;
            float cy = SLIDER.y + SLIDER.height / 2;
            c.rounded(
                    SLIDER.x,
                    cy - 2,
                    SLIDER.width,
                    4,
                    2.0F,
                    0x24FFFFFF);
            if (fill > 0) {
                c.rounded(SLIDER.x, cy - 2, fill, 4, 2.0F, theme.accent);
            }
            // The knob is 8 units wide and centered on the end of the filled portion.
            c.rounded(
                    SLIDER.x + fill - 4,
                    cy - 4,
                    8,
                    8,
                    4,
                    -1);
        });
    }
}
