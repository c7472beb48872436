/*
 * Holds the current selection, built from pipe-separated messages that accept applies one at a
 * time. An "s" message clears everything and sets the shape. Point, polygon-vertex, height-range
 * and ellipsoid messages then fill the fields, and while the shape is UNSPECIFIED the first such
 * message adopts its own shape. Data for a shape other than the current one is dropped. So are
 * messages with the wrong field count or non-numeric fields. CuiGeometry reads the fields
 * directly, and hasGeometry reports whether anything is drawable.
 */
package neutron.core.portable.features.worldedit;

import java.util.NavigableMap;
import java.util.TreeMap;

public final class CuiSelection {
    /**
     * Vertex indexes at or above this cap are rejected, which bounds the size of the polygon map.
     */
    private static final int MAX_POLYGON_POINTS = 4_096;

    enum Shape {
        UNSPECIFIED,
        CUBOID,
        POLYGON,
        ELLIPSOID,
        UNSUPPORTED
    }

    Shape shape = Shape.UNSPECIFIED;
    Point first;
    Point second;
    /**
     * TreeMap iteration yields vertices in index order, which the polygon drawing follows to join
     * neighbours. A repeated index replaces the earlier vertex.
     */
    final NavigableMap<Integer, Point> polygon = new TreeMap<>();
    Integer minY;
    Integer maxY;

    public void clear() {
        shape = Shape.UNSPECIFIED;
        first = null;
        second = null;
        polygon.clear();
        minY = null;
        maxY = null;
    }

    // Applies one pipe-separated CUI message; malformed messages are ignored.
    public void accept(String message) {
        // The -1 limit keeps trailing empty fields, so "s|" yields two parts with an empty name,
        // which maps to UNSPECIFIED.
        String[] parts = message.split("\\|", -1);
        try {
            switch (parts[0]) {
                case "s" -> {
                    // Any other field count is dropped without clearing the current selection.
                    if (parts.length != 1 && parts.length != 2)
                        return;
                    clear();
                    shape = parts.length == 1 ? Shape.UNSPECIFIED : shape(parts[1]);
                }
                case "p" -> {
                    // A sixth field is accepted but ignored.
                    if (parts.length != 5 && parts.length != 6)
                        return;
                    int index = Integer.parseInt(parts[1]);
                    Point point = new Point(
                            Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3]),
                            Integer.parseInt(parts[4]));
                    putPoint(Shape.CUBOID, index, point);
                }
                case "p2" -> {
                    if (parts.length != 4 && parts.length != 5)
                        return;
                    int index = Integer.parseInt(parts[1]);
                    // y is fixed at 0 because polygon height comes only from the "mm" range.
                    Point point = new Point(
                            Integer.parseInt(parts[2]),
                            0.0D,
                            Integer.parseInt(parts[3]));
                    // The shape is adopted only when the index is within range, because the range
                    // check runs first.
                    if (index >= 0 && index < MAX_POLYGON_POINTS && use(Shape.POLYGON))
                        polygon.put(index, point);
                }
                case "mm" -> {
                    if (parts.length == 3) {
                        int minimum = Integer.parseInt(parts[1]);
                        int maximum = Integer.parseInt(parts[2]);
                        // A reversed range is ignored and leaves the earlier values in place.
                        if (minimum <= maximum && use(Shape.POLYGON)) {
                            minY = minimum;
                            maxY = maximum;
                        }
                    }
                }
                case "e" -> {
                    if (parts.length != 5)
                        return;
                    int index = Integer.parseInt(parts[1]);
                    Point point = new Point(
                            Integer.parseInt(parts[2]),
                            Integer.parseInt(parts[3]),
                            Integer.parseInt(parts[4]));
                    // Point 1 holds the radii, which must not be negative.
                    if (index != 1 || (point.x >= 0.0D && point.y >= 0.0D && point.z >= 0.0D))
                        putPoint(Shape.ELLIPSOID, index, point);
                }
                default -> {
                }
            }
        } catch (NumberFormatException ignored) {
        }
    }

    private void putPoint(Shape required, int index, Point point) {
        // The index is checked before use, so an index other than 0 or 1 neither sets the shape
        // nor stores the point.
        if ((index == 0 || index == 1) && use(required))
            if (index == 0)
                first = point;
            else
                second = point;
    }

    // Adopts the required shape if none is set yet and reports whether the selection has that shape.
    private boolean use(Shape required) {
        if (shape == Shape.UNSPECIFIED)
            shape = required;
        return shape == required;
    }

    private static Shape shape(String value) {
        return switch (value) {
            case "" -> Shape.UNSPECIFIED;
            case "cuboid" -> Shape.CUBOID;
            case "polygon2d" -> Shape.POLYGON;
            case "ellipsoid" -> Shape.ELLIPSOID;
            default -> Shape.UNSUPPORTED;
        };
    }

    /**
     * A polygon needs a height range and at least one vertex. Other shapes count any first point,
     * and a cuboid also counts a lone second point.
     */
    public boolean hasGeometry() {
        return shape == Shape.POLYGON
                ? minY != null && !polygon.isEmpty()
                : first != null || shape == Shape.CUBOID && second != null;
    }

    static final class Point {
        final double x;
        final double y;
        final double z;

        Point(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
