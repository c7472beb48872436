/*
 * Stateless geometry and drawing helpers for the wardrobe screen. They cover grid arithmetic for
 * the catalog and small painted pieces: the equipped badge, the preview panel and the rotation
 * hint. Every piece fades its colours by one opacity value. card is the shared fill, tint and ring
 * sequence that the preview panel reuses.
 */
package neutron.core.portable.menu;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Wardrobe gallery and preview panel geometry. */
public final class WardrobeLayout {
    public static final int CATALOG_CARD_HEIGHT = 76;
    /**
     * The stride is one 76-pixel card plus an 8-pixel gap.
     */
    public static final int CATALOG_CARD_STRIDE = 84;

    private WardrobeLayout() {}

    /** Returns complete rows for a card list. */
    public static int rows(int count, int columns) { return (count + columns - 1) / columns; }

    /** Returns columns for a body width and stride. */
    public static int columns(float width, int stride, int maximum) {
        // Adding 8 accounts for the gap the last card does not need: width 500 and stride 84 give
        // 508 / 84 = 6 columns, then the result is held between 1 and maximum.
        return Math.min(maximum, Math.max(1, (int) ((width + 8f) / stride)));
    }

    /** Gives wide bodies 60% of the width for the gallery. */
    public static float gridWidth(float width) { return width >= 530f ? Math.round(width * 0.60f) : width; }

    /** Draws a rounded equipped badge ending at {@code right}. */
    public static void equipped(Canvas canvas, float right, float top, int accent, float opacity) {
        UiFont font = UiFont.SEMIBOLD;
        String label = "Equipped";
        // The badge is the label width plus 6 pixels of padding on each side, placed so that it
        // ends at right.
        float width = canvas.textWidth(font.face, font.size, label) + 12f;
        float x = right - width;
        // The badge fill mixes a dark base with 18% of the accent.
        canvas.rounded(x, top, width, 19, 999f,
                Theme.fade(Theme.mix(0xFF101010, accent, 0.18f), opacity));
        int ink = Theme.fade(accent, opacity);
        canvas.text(font.face, font.size, label, x + 6f, top + 1f, ink, ink);
    }

    /** Draws preview surface and header divider. */
    public static void previewPanel(Canvas canvas, float x, float y, float width, float height,
            float radius, int surface, int border, float opacity) {
        card(canvas, x, y, width, height, radius, surface, 0, border, 1f, opacity);
        // The divider sits 36 pixels below the top with 10-pixel insets, and is skipped when the
        // panel is too narrow for it to have any width.
        if (width > 20f) canvas.rect(x + 10f, y + 36f, width - 20f, 1f, Theme.fade(border, opacity));
    }

    /** Draws the rotation hint near the preview base when it fits. */
    public static void rotationHint(Canvas canvas, float x, float y, float width, float height,
            float opacity) {
        UiFont font = UiFont.CAPTION;
        String label = "Drag to rotate";
        float textWidth = canvas.textWidth(font.face, font.size, label);
        // The hint is left out, not clipped, when it and its padding do not fit the width.
        if (textWidth + 18f > width) return;
        float left = x + (width - textWidth) / 2f;
        float top = y + height - 23f;
        canvas.rounded(left - 8f, top - 1f, textWidth + 16f, 20f, 999f,
                Theme.fade(0xFF101010, opacity));
        int ink = Theme.fade(0xFFAAAAAA, opacity);
        canvas.text(font.face, font.size, label, left, top, ink, ink);
    }

    /** Draws fill, optional tint and ring in one shared card order. */
    public static void card(Canvas canvas, float x, float y, float width, float height, float radius,
            int fill, int overlay, int border, float stroke, float opacity) {
        canvas.rounded(x, y, width, height, radius, Theme.fade(fill, opacity));
        // An overlay of 0 means no tint, and its draw is skipped.
        if (overlay != 0) canvas.rounded(x, y, width, height, radius, Theme.fade(overlay, opacity));
        // The ring is always drawn last, on top of the fill and the tint.
        canvas.ring(x, y, width, height, radius, stroke, Theme.fade(border, opacity));
    }
}
