/*
 * Draws the editor's selection chrome: an outline ring just outside a part's bounds, and a name
 * tooltip box moved onto the UI area. Both draw directly on the UI canvas in the caller's
 * coordinates.
 */
package neutron.core.portable.hudedit;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.theme.Theme;

/** Paints selection chrome in the same presentation world as scaled content. */
public final class HudSelectionPaint {
    private HudSelectionPaint() {}

    public static void outline(
            UiFrame ui,
            float x,
            float y,
            float w,
            float h,
            boolean dragging,
            int color) {
        // The ring extends one pixel past each side, and its thickness is 2 while dragging and 1
        // otherwise.
        ui.canvas.ring(
                x - 1, y - 1, w + 2, h + 2, 4.0F, dragging ? 2 : 1, color);
    }

    public static void tooltip(
            UiFrame ui, String name, float x, float y, int radius, float opacity) {
        UiFont font = UiFont.LABEL;
        // The box is the label's text width plus 14, by 23 tall, and is fitted to the UI bounds
        // rounded to whole pixels.
        HudLayout.Bounds b =
                new HudLayout.Bounds(x, y, ui.canvas.textWidth(font.face, font.size, name) + 14, 23)
                        .onScreen(Math.round(ui.bounds.width), Math.round(ui.bounds.height));
        PixelRect box = new PixelRect(b.x, b.y, b.width, b.height);
        ui.canvas.rounded(b.x, b.y, b.width, b.height, radius, Theme.fade(0xFF101010, opacity));
        // Text is clipped to the box so that a long name cannot overflow it.
        ui.clipped(
                box,
                () -> ui.centeredText(font, name, box, Theme.fade(0xFFFFFFFF, opacity)));
    }
}
