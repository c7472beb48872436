/*
 * Static layout helpers for the video settings screen. tabs lays out one tab per group and returns
 * the rectangle left below them for settings. rows then draws the visible module rows inside that
 * rectangle. Both are generic over the group and module types, and neither draws the interactive
 * parts itself: each tab, plate, toggle and action area is passed with its bounds to the caller's
 * Controls. contentHeight uses the same 60-pixel stride as rows, so a caller can size the scroll
 * range.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

/** Shared portable video tab and settings-row geometry. */
public final class VideoPage {
    private VideoPage() {}

    /** Draws tabs and returns the remaining settings-body bounds. */
    public static <G, M> PixelRect tabs(UiFrame frame, PixelRect window, float bottom, boolean classic,
            Map<G, List<M>> groups, Function<G, String> label, G selected, Controls<G, M> controls) {
        // The bar keeps a 20-pixel margin on each side; classic mode also caps the width at 600
        // and centres it.
        float width = Math.max(0f, window.width - 40f);
        if (classic) width = Math.min(600f, width);
        float left = window.x + (window.width - width) / 2f;
        float x = left;
        float y = window.y + 60f;
        int h = classic ? 28 : 32;
        int gap = classic ? 6 : 9;
        UiFont font = UiFont.LABEL;
        // Starts from the width left after the gaps, then subtracts every label width.
        float remaining = width - (groups.size() - 1) * gap;
        for (G group : groups.keySet())
            remaining -= frame.canvas.textWidth(font.face, font.size, label.apply(group));
        // Non-classic mode shares the spare width equally as padding, so the tabs fill the bar:
        // width 400, three tabs, gap 9 and labels of 60, 80 and 70 give remaining 172 and padding
        // of about 57.3. Classic mode uses a fixed 24 and wraps instead.
        float padding = classic ? 24f : remaining / Math.max(1, groups.size());
        for (G group : groups.keySet()) {
            // Clamped at zero because the padding can be negative when the labels are wider than
            // the bar.
            float w = Math.max(0f, frame.canvas.textWidth(font.face, font.size, label.apply(group)) + padding);
            // Wraps a classic tab that would overflow, unless it is already first in its row, so a
            // tab that is too wide is still placed.
            if (classic && x > left && x + w > left + width) { x = left; y += h + gap; }
            controls.tab(group, new PixelRect(x, y, w, h), group.equals(selected));
            x += w + gap;
        }
        float top = y + h + (classic ? 16 : 12);
        // The body height is clamped to zero when bottom lies above the tabs.
        return new PixelRect(left, top, width, Math.max(0f, bottom - top));
    }

    /**
     * Subtracts the 8-pixel gap after the last 52-pixel row, so 3 rows give 172; max keeps an
     * empty list at 0 instead of -8.
     */
    public static float contentHeight(int count) { return Math.max(0, count * 60 - 8); }

    /** Draws clipped module rows and leaves every shared control in the caller. */
    public static <G, M> void rows(UiFrame frame, PixelRect body, float scroll, List<M> modules, boolean classic,
            float mx, float my, int text, int dim, int accent, Controls<G, M> controls) {
        frame.clipped(body, () -> {
            float y = body.y - scroll;
            for (M module : modules) {
                // Rows run top to bottom, so once one starts below the body none after it can be
                // visible.
                if (y >= body.y + body.height) break;
                // Skips rows that lie entirely above the body but still advances y for them.
                if (y + 52 > body.y) {
                    PixelRect row = new PixelRect(body.x, y, body.width, 52);
                    // The hover rectangle is clipped to the body, so a row that is scrolled partly
                    // out of view cannot be hovered outside the visible area.
                    PixelRect hit = row.intersection(body);
                    controls.plate(module, row, hit.contains(mx, my));
                    // Classic rows have no icon column, so text starts at 14; otherwise it starts
                    // at 72, after the 56-pixel icon cell.
                    float inset = classic ? 14f : 72f;
                    if (!classic)
                        frame.centeredText(UiFont.ICONS, controls.icon(module),
                                new PixelRect(body.x + 6, y, 56, 52), accent);
                    UiFont font = classic ? UiFont.SEMIBOLD : UiFont.TILE_NAME;
                    // Reserves 78 pixels on the right for the toggle and the arrow.
                    float width = body.width - inset - 78;
                    frame.text(font, frame.ellipsis(font, controls.name(module), width),
                            body.x + inset, y + 5, text);
                    frame.text(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, controls.description(module), width),
                            body.x + inset, y + 30, dim);
                    float sx = body.x + body.width - 68;
                    controls.toggle(module, new PixelRect(sx, y + 16, 36, 20));
                    frame.text(UiFont.BODY, "›", body.x + body.width - 20, y + 15, dim);
                    // The action area pads the toggle by 4 pixels on each side and is clipped to
                    // the body.
                    controls.actions(module, new PixelRect(sx - 4, y + 12, 44, 28).intersection(body), hit);
                }
                y += 60;
            }
        });
    }

    public interface Controls<G, M> {
        void tab(G group, PixelRect bounds, boolean selected);
        void plate(M module, PixelRect row, boolean hovered);
        String name(M module);
        String description(M module);
        String icon(M module);
        void toggle(M module, PixelRect bounds);
        void actions(M module, PixelRect bounds, PixelRect hit);
    }
}
