/*
 * An immutable float rectangle in the current drawing units: top-left corner plus size. contains is
 * half-open, so the far edges are outside, and intersection never yields a negative size.
 */
package neutron.core.portable.ui;

/** A screen rectangle used for layout, clipping and hit testing. */
public final class PixelRect {
    public final float x, y, width, height;

    public PixelRect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Whether the point lies in [x, x + width) by [y, y + height); NaN is never inside. */
    public boolean contains(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * The overlap of both rectangles. Without overlap the width or height is 0, so callers test
     * width > 0 and height > 0.
     */
    public PixelRect intersection(PixelRect other) {
        float left = Math.max(x, other.x), top = Math.max(y, other.y);
        float right = Math.min(x + width, other.x + other.width);
        float bottom = Math.min(y + height, other.y + other.height);
        return new PixelRect(left, top, Math.max(0f, right - left), Math.max(0f, bottom - top));
    }
}
