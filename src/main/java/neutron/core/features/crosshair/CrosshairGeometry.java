/*
 * Describes each crosshair style as rectangles, a ring and slanted strokes around the origin, in
 * GUI units with y pointing down. border widens every piece on all sides, which is how the caller
 * draws an outline pass under the coloured shape. An unknown style name draws the Cross.
 */
package neutron.core.features.crosshair;

/** Crosshair shapes for the Custom Crosshair "Style" names. */
public final class CrosshairGeometry {
    /** Receives the pieces of one shape. */
    public interface Sink {
        void rect(float left, float top, float right, float bottom);

        /** A ring around the origin. */
        void circle(float radius, float halfThickness);

        /**
         * One slanted arm from its left end (x1, y1) to its right end (x2, y2), rising half a unit
         * per unit across.
         */
        void stroke(float x1, float y1, float x2, float y2, float width, float border);
    }

    private CrosshairGeometry() {}

    public static void draw(String shape, float size, float gap, float thickness, float border, Sink sink) {
        float half = thickness / 2;
        switch (shape == null ? "" : shape) {
            case "Dot":
                sink.rect(-thickness - border, -thickness - border, thickness + border, thickness + border);
                break;
            case "Circle":
                sink.circle(gap + size / 2, half + border);
                break;
            case "X":
                // Each arm starts gap away from the centre along its (2, 1) slant and runs size
                // across and size / 2 down or up; the stroke is always given left end first.
                float along = (float) (gap / Math.sqrt(5));
                float x = 2 * along, y = along;
                sink.stroke(x, y, x + size, y + size / 2, thickness, border);
                sink.stroke(x, -y, x + size, -y - size / 2, thickness, border);
                sink.stroke(-x - size, y + size / 2, -x, y, thickness, border);
                sink.stroke(-x - size, -y - size / 2, -x, -y, thickness, border);
                break;
            case "T":
                arms(size, gap, half, border, false, sink);
                break;
            default:
                arms(size, gap, half, border, true, sink);
                break;
        }
    }

    /** The right, left and lower arms, plus the upper one when top is set. */
    private static void arms(float size, float gap, float half, float border, boolean top, Sink sink) {
        float near = gap - border, far = gap + size + border, side = half + border;
        sink.rect(near, -side, far, side);
        sink.rect(-far, -side, -near, side);
        sink.rect(-side, near, side, far);
        if (top) sink.rect(-side, -far, side, -near);
    }
}
