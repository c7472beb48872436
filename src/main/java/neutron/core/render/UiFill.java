/*
 * Rounds a float rectangle to integer edges, clamps its corner radius and carries the style flags
 * that UiCanvas hands to the backend's analytic fill.
 */
package neutron.core.render;

// An analytic fill command with its bounds snapped to whole units.
public final class UiFill {
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final float radius;
    public final int argb;
    public final boolean hue;
    public final boolean ring;
    public final float ringWidth;

    public UiFill(float x, float y, float width, float height, float radius, int argb,
                  boolean hue, boolean ring, float ringWidth) {
        left = Math.round(x); top = Math.round(y);
        // Both edges are rounded, so x 0.4 with width 1.2 gives left 0 and width round(1.6) - 0 =
        // 2.
        this.width = Math.round(x + width) - left;
        this.height = Math.round(y + height) - top;
        this.radius = Math.min(radius, Math.min(this.width, this.height) * 0.5f);
        this.argb = argb; this.hue = hue; this.ring = ring; this.ringWidth = ringWidth;
    }

    public boolean drawable() { return width > 0 && height > 0 && (argb >>> 24) != 0; }
}
