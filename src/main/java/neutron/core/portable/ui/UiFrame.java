/*
 * Wraps a backend Canvas for one frame of GUI painting, with bounds holding the logical screen
 * size. The static draw and scaled entry points create the frame and guarantee that the backend
 * frame or transform is closed afterwards. The instance methods pair every clip or transform push
 * with a pop in finally, so nested scopes stay balanced even when painting throws. Text helpers
 * take a UiFont and forward its face and size.
 */
package neutron.core.portable.ui;

import java.util.Objects;
import java.util.function.Consumer;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.RenderBackend;

/**
 * Shared drawing context for Neutron GUIs: wraps a backend {@link Canvas}
 * in a scaled immediate-mode coordinate space, plus the primitives every
 * screen needs (clipped scopes, themed tiles, horizontal text fitting).
 */
public final class UiFrame {
    public final Canvas canvas;
    /**
     * Origin 0,0 with width and height in logical units, which already have the scale divided out
     * when built through scaled.
     */
    public final PixelRect bounds;

    public UiFrame(Frame frame, Canvas canvas) {
        this(canvas, frame.pixelWidth(), frame.pixelHeight());
    }

    public UiFrame(Canvas canvas, int screenWidth, int screenHeight) {
        this.canvas = Objects.requireNonNull(canvas, "canvas");
        this.bounds = new PixelRect(0, 0, screenWidth, screenHeight);
    }

    /** Open a frame around {@code paint}, always closing the backend frame. */
    public static void draw(RenderBackend renderer, Frame frame, Consumer<UiFrame> paint) {
        Canvas canvas = renderer.begin(frame);
        try {
            paint.accept(new UiFrame(frame, canvas));
        } finally {
            // end runs even if paint throws, so every begin is matched.
            renderer.end(canvas);
        }
    }

    /** Paints in scaled (logical) units: the screen size is divided by {@code scale}. */
    public static void scaled(Canvas canvas, int screenW, int screenH, float scale, Consumer<UiFrame> paint) {
        // At scale 1 the transform push is skipped entirely.
        if (scale == 1f) {
            paint.accept(new UiFrame(canvas, screenW, screenH));
            return;
        }
        canvas.pushTransform(0, 0, scale, scale, 0);
        try {
            // For example, 1920x1080 at scale 1.5 gives 1280x720 bounds; the casts truncate
            // fractions.
            paint.accept(new UiFrame(canvas, (int) (screenW / scale), (int) (screenH / scale)));
        } finally {
            canvas.popTransform();
        }
    }

    public void clipped(PixelRect rect, Runnable paint) {
        canvas.pushClip(rect.x, rect.y, rect.width, rect.height);
        try {
            paint.run();
        } finally {
            canvas.popClip();
        }
    }

    public void transformed(float tx, float ty, float scaleX, float scaleY, float angle, Runnable paint) {
        canvas.pushTransform(tx, ty, scaleX, scaleY, angle);
        try {
            paint.run();
        } finally {
            canvas.popTransform();
        }
    }

    public void tile(PixelRect rect, UiTheme theme) {
        // The fill is drawn first so the 1-unit border ring stays on top, with both using
        // tileRadius.
        canvas.rounded(rect.x, rect.y, rect.width, rect.height, theme.tileRadius, theme.tile);
        canvas.ring(rect.x, rect.y, rect.width, rect.height, theme.tileRadius, 1f, theme.border);
    }

    public void text(UiFont font, String value, float x, float y, int argb) {
        canvas.text(font.face, font.size, value, x, y, argb, argb);
    }

    public void textCenteredY(UiFont font, String value, float x, float centerY, int argb) {
        canvas.centeredTextY(font.face, font.size, value, x, centerY, argb);
    }

    public void centeredText(UiFont font, String value, PixelRect rect, int argb) {
        float width = canvas.textWidth(font.face, font.size, value);
        float height = canvas.lineHeight(font.face, font.size);
        // Centers the line box, treating y as the text's top edge with lineHeight as its height.
        text(font, value, rect.x + (rect.width - width) / 2f,
                rect.y + (rect.height - height) / 2f, argb);
    }

    public void centeredLabel(UiFont font, String value, PixelRect rect, int argb) {
        float width = canvas.textWidth(font.face, font.size, value);
        // Unlike centeredText, this hands vertical centering to the backend's centeredTextY at the
        // rect's mid-height.
        textCenteredY(font, value, rect.x + (rect.width - width) / 2f,
                rect.y + rect.height / 2f, argb);
    }

    public String ellipsis(UiFont font, String value, float maxWidth) {
        return ellipsis(canvas, font.face, font.size, value, maxWidth);
    }

    /** Ellipsize {@code value} horizontally to fit {@code maxWidth}.
     * Binary search over code points for the longest fitting prefix. */
    public static String ellipsis(Canvas canvas, String face, float size, String value, float maxWidth) {
        if (canvas.textWidth(face, size, value) <= maxWidth) return value;
        String marker = "\u2026";
        // If even the marker alone is too wide, nothing can fit, so an empty string is returned.
        if (canvas.textWidth(face, size, marker) > maxWidth) return "";
        int lo = 0;
        int hi = value.codePointCount(0, value.length());
        // Invariant: a prefix of lo code points plus the marker always fits (lo 0 is the marker
        // alone, already checked). Rounding mid up guarantees progress. With 10 code points: mid 5
        // fits so lo becomes 5, then mid 8 fails so hi becomes 7, and so on.
        while (lo < hi) {
            int mid = lo + (hi - lo + 1) / 2;
            // Cutting at a code point offset never splits a surrogate pair.
            String candidate = value.substring(0, value.offsetByCodePoints(0, mid)) + marker;
            if (canvas.textWidth(face, size, candidate) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return value.substring(0, value.offsetByCodePoints(0, lo)) + marker;
    }
}
