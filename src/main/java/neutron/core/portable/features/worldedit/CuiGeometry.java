/*
 * Turns the selection held by a CuiSelection into straight line segments, each passed as a pair of
 * endpoints to a caller-supplied Lines callback. A cuboid becomes a padded box spanning its two
 * corner blocks. A polygon becomes a vertical post at each vertex, with floor and ceiling edges
 * joining the posts. An ellipsoid becomes three rings in the axis planes around point 0, with
 * point 1 giving the radii. Block coordinates are widened by one block on the far side so that
 * whole blocks are covered, and vertices are placed at block centres (+0.5). The selection is read
 * on every call, so the output always reflects whatever messages it has accepted so far.
 */
package neutron.core.portable.features.worldedit;

public final class CuiGeometry {
    // Small offset so lines sit just outside block faces instead of z-fighting with them.
    private static final double PAD = 0.002D;
    private static final int GRID_DIVISIONS = 64;
    /**
     * Each ring is approximated by this many straight chords.
     */
    private static final int ELLIPSE_SEGMENTS = 64;
    /**
     * Only the reference is stored, so later accept calls on the selection change what the next
     * draw produces.
     */
    private final CuiSelection selection;

    public CuiGeometry(CuiSelection selection) {
        this.selection = selection;
    }

    /**
     * Cuboid and ellipsoid draw nothing until both points are known, and polygon does its own
     * checks. UNSPECIFIED and UNSUPPORTED draw nothing.
     */
    public void outline(Lines lines) {
        switch (selection.shape) {
            case CUBOID -> {
                if (selection.first != null && selection.second != null)
                    bounds(selection.first, selection.second).outline(lines);
            }
            case POLYGON -> polygon(lines);
            case ELLIPSOID -> {
                if (selection.first != null && selection.second != null) {
                    ellipse(lines, 0, 1);
                    ellipse(lines, 0, 2);
                    ellipse(lines, 1, 2);
                }
            }
            default -> {
            }
        }
    }

    /**
     * For a polygon, index is a vertex key and a missing key draws nothing. For a cuboid, 0
     * selects first and any other index selects second, each drawn as a one-block box. For other
     * shapes only index 0 is marked.
     */
    public void marker(int index, Lines lines) {
        if (selection.shape == CuiSelection.Shape.POLYGON) {
            CuiSelection.Point point = selection.polygon.get(index);
            // minY and maxY are always set together, so a non-null minY means maxY can be unboxed
            // too.
            if (point != null && selection.minY != null)
                polygonPost(lines, point,
                        selection.minY - PAD, selection.maxY + 1.0D + PAD);
        } else if (selection.shape == CuiSelection.Shape.CUBOID || index == 0) {
            CuiSelection.Point point = index == 0 ? selection.first : selection.second;
            if (point != null)
                bounds(point, point).outline(lines);
        }
    }

    /**
     * Only cuboids get a grid; every other shape draws nothing here.
     */
    public void grid(Lines lines) {
        if (selection.shape == CuiSelection.Shape.CUBOID
                && selection.first != null && selection.second != null)
            bounds(selection.first, selection.second).grid(lines);
    }

    private void polygon(Lines lines) {
        if (selection.minY == null || selection.polygon.isEmpty())
            return;
        // Example: minY 10 and maxY 12 give posts from 9.998 to 13.002, covering all three block
        // layers.
        double floor = selection.minY - PAD;
        double ceiling = selection.maxY + 1.0D + PAD;
        // The first vertex is kept so that the loop can be closed back to it after the last one.
        CuiSelection.Point first = selection.polygon.firstEntry().getValue();
        CuiSelection.Point previous = null;
        for (CuiSelection.Point current : selection.polygon.values()) {
            polygonPost(lines, current, floor, ceiling);
            if (previous != null) {
                polygonEdge(lines, previous, current, floor);
                polygonEdge(lines, previous, current, ceiling);
            }
            previous = current;
        }
        // Close the loop only once the points form an actual area.
        if (selection.polygon.size() >= 3) {
            polygonEdge(lines, previous, first, floor);
            polygonEdge(lines, previous, first, ceiling);
        }
    }

    private static void polygonEdge(Lines lines, CuiSelection.Point first, CuiSelection.Point second, double y) {
        // Both ends share the same y, so each edge is horizontal and runs between the vertex block
        // centres.
        lines.add(first.x + 0.5D, y, first.z + 0.5D, second.x + 0.5D, y, second.z + 0.5D);
    }

    private static void polygonPost(Lines lines, CuiSelection.Point point, double bottom, double top) {
        lines.add(point.x + 0.5D, bottom, point.z + 0.5D, point.x + 0.5D, top, point.z + 0.5D);
    }

    // Draws one ellipse of the ellipsoid in the plane spanned by the two given axes (0 = x, 1 = y, 2 = z).
    private void ellipse(Lines lines, int axisA, int axisB) {
        // Point 0 is the centre block and point 1 holds the radii, as filled in by the ellipsoid
        // messages.
        CuiSelection.Point center = selection.first;
        CuiSelection.Point size = selection.second;
        double[] centre = {center.x + 0.5D, center.y + 0.5D, center.z + 0.5D};
        // The extra half block makes radius 0 trace the centre block itself. Example: centre x 10
        // and radius 2 give a span from 8 to 13, covering five blocks.
        double[] radii = {size.x + 0.5D, size.y + 0.5D, size.z + 0.5D};
        double[] previous = centre.clone();
        // Angle 0 gives cos 1 and sin 0, so the first chord starts at centre plus the radius along
        // axisA.
        previous[axisA] += radii[axisA];
        // The loop runs up to ELLIPSE_SEGMENTS inclusive, so the last chord ends at angle 2π back
        // on the start point and closes the ring. The third axis stays at the centre.
        for (int index = 1; index <= ELLIPSE_SEGMENTS; index++) {
            double px = previous[0];
            double py = previous[1];
            double pz = previous[2];
            double angle = Math.PI * 2.0D * index / ELLIPSE_SEGMENTS;
            previous[axisA] = centre[axisA] + radii[axisA] * Math.cos(angle);
            previous[axisB] = centre[axisB] + radii[axisB] * Math.sin(angle);
            lines.add(px, py, pz, previous[0], previous[1], previous[2]);
        }
    }

    /**
     * min and max let the corners arrive in either order, and the +1 covers the far block.
     * Example: x values 5 and 3 give 2.998 to 6.002.
     */
    private static Bounds bounds(CuiSelection.Point first, CuiSelection.Point second) {
        return new Bounds(
                Math.min(first.x, second.x) - PAD,
                Math.min(first.y, second.y) - PAD,
                Math.min(first.z, second.z) - PAD,
                Math.max(first.x, second.x) + 1.0D + PAD,
                Math.max(first.y, second.y) + 1.0D + PAD,
                Math.max(first.z, second.z) + 1.0D + PAD);
    }

    @FunctionalInterface
    public interface Lines {
        void add(double x1, double y1, double z1, double x2, double y2, double z2);
    }

    private static final class Bounds {
        private final double x;
        private final double y;
        private final double z;
        private final double endX;
        private final double endY;
        private final double endZ;

        Bounds(double x, double y, double z, double endX, double endY, double endZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.endX = endX;
            this.endY = endY;
            this.endZ = endZ;
        }

        /**
         * Twelve box edges: four along x, four along y and four along z.
         */
        void outline(Lines lines) {
            lines.add(x, y, z, endX, y, z);
            lines.add(x, y, endZ, endX, y, endZ);
            lines.add(x, endY, z, endX, endY, z);
            lines.add(x, endY, endZ, endX, endY, endZ);
            lines.add(x, y, z, x, endY, z);
            lines.add(x, y, endZ, x, endY, endZ);
            lines.add(endX, y, z, endX, endY, z);
            lines.add(endX, y, endZ, endX, endY, endZ);
            lines.add(x, y, z, x, y, endZ);
            lines.add(x, endY, z, x, endY, endZ);
            lines.add(endX, y, z, endX, y, endZ);
            lines.add(endX, endY, z, endX, endY, endZ);
        }

        /**
         * Lines lie only on the box faces, one step apart starting one step in from the low face.
         * Each loop stops before the far face, which outline already draws. Example: a box from 0
         * to 4 gets lines at 1, 2 and 3.
         */
        void grid(Lines lines) {
            double stepX = step(endX - x);
            double stepY = step(endY - y);
            double stepZ = step(endZ - z);
            for (double px = x + PAD + stepX; px < endX - PAD * 2.0D; px += stepX) {
                lines.add(px, y, z, px, endY, z);
                lines.add(px, y, endZ, px, endY, endZ);
                lines.add(px, y, z, px, y, endZ);
                lines.add(px, endY, z, px, endY, endZ);
            }
            for (double py = y + PAD + stepY; py < endY - PAD * 2.0D; py += stepY) {
                lines.add(x, py, z, endX, py, z);
                lines.add(x, py, endZ, endX, py, endZ);
                lines.add(x, py, z, x, py, endZ);
                lines.add(endX, py, z, endX, py, endZ);
            }
            for (double pz = z + PAD + stepZ; pz < endZ - PAD * 2.0D; pz += stepZ) {
                lines.add(x, y, pz, endX, y, pz);
                lines.add(x, endY, pz, endX, endY, pz);
                lines.add(x, y, pz, x, endY, pz);
                lines.add(endX, y, pz, endX, endY, pz);
            }
        }

        // Whole-block grid spacing, widened so at most GRID_DIVISIONS lines are drawn per axis.
        private static double step(double size) {
            // rint strips the 2*PAD padding before dividing, and every box spans at least one
            // block, so the step is never zero. Example: 10 blocks give ceil(10/64) = 1, while 200
            // blocks give ceil(3.125) = 4, about 50 lines.
            return Math.ceil(Math.rint(size) / GRID_DIVISIONS);
        }
    }
}
