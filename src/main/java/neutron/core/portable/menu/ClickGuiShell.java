/*
 * Computes the ClickGUI window's scale, default and restored size, position and corner-drag
 * resizing, then draws its frame. Callers resize by calling beginResize on press and Resize.at on
 * each later pointer move. pointer() maps raw pixels into the scaled, animated window space, and
 * window() paints shadow, fill and border in that order.
 */
package neutron.core.portable.menu;

import neutron.core.portable.ui.PixelRect;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/**
 * Window sizing, placement, resizing and frame drawing for the ClickGUI shell.
 */
public final class ClickGuiShell {
    /**
     * Used only as floors in Resize.at; GRIP is the pixel width of the band along each side where
     * a corner press can start a resize.
     */
    private static final float MIN_WIDTH = 360f;
    private static final float MIN_HEIGHT = 228f;
    private static final float GRIP = 10f;

    private ClickGuiShell() {
    }

    public static float scale(int width, int height, boolean classic, boolean auto, float manual) {
        return scale(width, height, classic, auto, manual, 1f);
    }

    public static float scale(int width, int height, boolean classic, boolean auto, float manual, float interfaceScale) {
        // Modern auto scale follows viewport height in 0.05 steps within 1..2.5: height 1080 gives
        // 1080 / 780 * 20 = 27.7, rounded to 28, so 1.4.
        float preferred = !auto ? manual : classic ? 1f : Math.max(1f, Math.min(2.5f, Math.round(height / 780f * 20f) / 20f));
        // Largest scale at which a reference panel still fits; it caps every result, manual ones
        // too: 1920 by 1080 modern gives min(5.05, 3.18) = 3.18.
        float fit = Math.min(width / (classic ? 340f : 380f), height / (classic ? 228f : 340f));

        return Math.min(preferred * interfaceScale, fit);
    }

    public static float width(float viewport, boolean classic) {
        // Modern takes 93% within 360..780, so viewport 600 gives 558 and a narrow viewport still
        // gets 360.
        return classic ? Math.min(964f, viewport - 20f) : Math.min(780f, Math.max(360f, viewport * 0.93f));
    }

    public static float height(float viewport) {
        return Math.min(560f, viewport - 20f);
    }

    /**
     * Restores a stored dimension clamped to the available space, falling back whenever it is invalid.
     */
    public static float dimension(float stored, float fallback, float available, float minimum) {
        float max = Math.max(0f, available);
        if (!Float.isFinite(stored) || stored <= 0f) {
            return Math.max(0f, Math.min(fallback, max));
        }
        // Capped at available and raised to minimum unless less is available: stored 300, minimum
        // 360 gives 360 with 1000 available, 200 with 200.
        return Math.max(Math.min(minimum, max), Math.min(stored, max));
    }

    /**
     * Accepts valid saved top-left coordinates; other values center the shell.
     */
    public static float initialPosition(float saved, float window, float screen, float scale) {
        if (!Float.isFinite(saved) || saved < 0f) {
            return (screen - window) / 2f;
        }

        // Saved values are divided by scale, and snap 0 means a restore only clamps; the centering
        // branch above is unclamped and goes negative when the window exceeds the screen.
        return dragPosition(saved / scale, window, screen, 0f);
    }

    public static float dragPosition(float position, float window, float screen, float snapDistance) {
        float edge = Math.max(0f, screen - window), center = edge / 2f;

        // Screen 1000, window 400 gives edge 600 and center 300: position 305 with snap 8 becomes
        // 300, 700 becomes 600.
        return Math.abs(position - center) <= snapDistance ? center : Math.max(0f, Math.min(position, edge));
    }

    public static Resize beginResize(PixelRect bounds, float px, float py) {
        if (!bounds.contains(px, py)) {
            return null;
        }
        // With x 100 and width 400, px 105 gives -1 and px 490 gives 1; only corners start a
        // resize, so a side-only band returns null.
        int dx = px < bounds.x + GRIP ? -1 : px >= bounds.x + bounds.width - GRIP ? 1 : 0;
        int dy = py < bounds.y + GRIP ? -1 : py >= bounds.y + bounds.height - GRIP ? 1 : 0;

        return dx == 0 || dy == 0 ? null : new Resize(bounds, px, py, dx, dy);
    }

    /**
     * at() always recomputes from this press-time snapshot, so repeated moves do not accumulate.
     */
    public static final class Resize {
        private final PixelRect start;
        private final float startX, startY;
        private final int dx, dy;

        private Resize(PixelRect start, float startX, float startY, int dx, int dy) {
            this.start = start;
            this.startX = startX;
            this.startY = startY;
            this.dx = dx;
            this.dy = dy;
        }

        /**
         * @param symmetric drag doubles the delta and pivots around the center.
         */
        public PixelRect at(float px, float py, float screenWidth, float screenHeight, boolean proportional, boolean symmetric) {
            // Anchor is the corner opposite the grabbed one, or the center when symmetric;
            // capacity is how far it may grow without leaving the screen.
            float originX = anchor(start.x, start.width, dx, symmetric);
            float originY = anchor(start.y, start.height, dy, symmetric);
            float maxWidth = capacity(originX, screenWidth, dx, symmetric);
            float maxHeight = capacity(originY, screenHeight, dy, symmetric);
            float multiplier = symmetric ? 2f : 1f;
            // Grabbing the left side (dx -1) and moving 50 left gives 400 + 50 = 450, or 500 when
            // symmetric.
            float width = start.width + (px - startX) * dx * multiplier;
            float height = start.height + (py - startY) * dy * multiplier;

            if (proportional) {
                float sw = width / start.width, sh = height / start.height;
                float factor = Math.abs(sw - 1f) >= Math.abs(sh - 1f) ? sw : sh;
                float max = Math.min(maxWidth / start.width, maxHeight / start.height);
                float min = Math.max(MIN_WIDTH / start.width, MIN_HEIGHT / start.height);

                // The floor is capped at 1 so an undersized window is not forced to grow, and the
                // screen cap applies last, so it wins.
                factor = Math.min(max, Math.max(Math.min(min, 1f), factor));

                width = start.width * factor;
                height = start.height * factor;
            } else {
                width = Math.min(maxWidth, Math.max(Math.min(start.width, MIN_WIDTH), width));
                height = Math.min(maxHeight, Math.max(Math.min(start.height, MIN_HEIGHT), height));
            }

            // Subtracting the new offset keeps the anchor fixed.
            return new PixelRect(originX - offset(width, dx, symmetric), originY - offset(height, dy, symmetric), width, height);
        }

        private static float anchor(float start, float size, int direction, boolean symmetric) {
            return start + offset(size, direction, symmetric);
        }

        private static float offset(float size, int direction, boolean symmetric) {
            return symmetric ? size / 2f : direction < 0 ? size : 0f;
        }

        private static float capacity(float anchor, float screen, int direction, boolean symmetric) {
            return symmetric ? 2f * Math.min(anchor, screen - anchor) : direction < 0 ? anchor : screen - anchor;
        }
    }

    public static float pointer(float pixel, float scale, float center, float animation) {
        // Pixel 300, scale 2, center 100, animation 0.5 gives (150 - 100) / 0.5 + 100 = 200;
        // animation must not be 0.
        return (pixel / scale - center) / animation + center;
    }

    public static void window(Canvas canvas, MenuStyle style, float x, float y, float width, float height) {
        window(new PanelCanvas() {
            public void rect(float x, float y, float w, float h, int color) {
                canvas.rect(x, y, w, h, color);
            }

            public void rounded(float x, float y, float w, float h, float radius, int color) {
                canvas.rounded(x, y, w, h, radius, color);
            }

            public void ring(float x, float y, float w, float h, float radius, float stroke, int color) {
                canvas.ring(x, y, w, h, radius, stroke, color);
            }

            public void shadow(float x, float y, float w, float h, float blur, float alpha) {
                canvas.shadow(x, y, w, h, blur, alpha);
            }
        }, style, x, y, width, height, 1f);
    }

    public static void window(
            PanelCanvas canvas, MenuStyle style, float x, float y, float width, float height, float opacity) {
        boolean classic = style.isClassic();
        int window = style.window.argb();
        float radius = style.windowRadius.getFloat();

        // Shadow drawn first, offset downward; its alpha scales with opacity and Theme.a of the
        // window color.
        canvas.shadow(x, y + (classic ? 12 : 6), width, height, classic ? 48f : 20f, (classic ? .7f : .27f) * opacity * Theme.a(window));
        canvas.rounded(x, y, width, height, radius, Theme.fade(window, opacity));
        canvas.ring(
                x, y, width, height, radius, 1f, Theme.fade(classic ? style.border.argb() : 0x38C4D2E0, opacity));
    }
}
