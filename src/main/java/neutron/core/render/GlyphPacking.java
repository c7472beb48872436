/*
 * Places cells left to right on shelves, wrapping to a new shelf below the tallest cell of the
 * current one; each placement advances shared state, so the order of calls fixes positions.
 */
package neutron.core.render;

import java.awt.Point;

/**
 * Shelf packing of glyph cells into one atlas page, starting at pixel (1, 1).
 */
public final class GlyphPacking {
    private final int right;
    private final int bottom;
    private int x = 1;
    private int y = 1;
    private int shelfHeight;

    /**
     * @param right exclusive x limit for placed cells
     * @param bottom exclusive y limit for placed cells
     */
    public GlyphPacking(int right, int bottom) {
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * The cell's top-left corner, or {@code null} once it no longer fits. A cell that overflows the current
     * shelf starts a new shelf below the tallest cell so far.
     */
    public Point place(int width, int height) {
        // Example: with right 41 and width 10, cells go at x 1, 11, 21 and 31; the fifth wraps
        // because 41 + 10 exceeds 41.
        if (this.x + width > this.right) {
            this.x = 1;
            this.y += this.shelfHeight;
            this.shelfHeight = 0;
        }
        // A failed placement still keeps any wrap just made.
        if (this.x + width > this.right || this.y + height > this.bottom) return null;
        Point origin = new Point(this.x, this.y);
        this.x += width;
        this.shelfHeight = Math.max(this.shelfHeight, height);
        return origin;
    }
}
