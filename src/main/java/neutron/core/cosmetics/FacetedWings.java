/*
 * Builds two fixed wing shapes from flat outlines raised into low faceted pyramids, and streams
 * them to a Sink as animated triangles. Each Panel turns an outline into top and underside Facets
 * with precomputed unit normals. Once per call, draw derives a flap value from time for each panel
 * and a speed factor from forward motion. It then rotates every normal and vertex by pitch and
 * roll and emits each panel mirrored to both sides. For each facet, the Sink receives one face
 * call followed by four vertex calls.
 */
package neutron.core.cosmetics;

public enum FacetedWings {
    COMET(new Panel(4, -1.8f, 1.6f,
            0, 0, 5, -4, 14, -6, 6, -0.7f),
        new Panel(4, 1.7f, 1,
            1, 1, 4, 0.4f, 12, -0.7f, 5, 2.9f),
        new Panel(4.5f, 4.3f, 0.7f,
            1.7f, 3.5f, 5, 3.5f, 9, 3.0f, 5, 5.2f)),
    SHADE(new Panel(4, 1, 2,
            0, 0, 3, -4, 9, -5, 13, -1, 15, 4, 9.5f, 2.9f, 10.5f, 7, 6.3f,
            3.5f, 5, 9, 2, 4));

    private final Panel[] panels;

    FacetedWings(Panel... panels) {
        this.panels = panels;
    }

    public static FacetedWings forId(String id) {
        if ("comet".equals(id)) return COMET;
        if ("shade".equals(id)) return SHADE;
        return null;
    }

    public void draw(Sink sink, int tint, double time, float forward) {
        // Speed saturates at a forward magnitude of 6, so forward 3 gives 0.5. For COMET, each
        // panel's flap lags the previous one by 0.48 radians, giving a ripple, while SHADE panels
        // all move together. For example, COMET with glide 0 and speed 0 gets a roll of 17 and a
        // pitch of -4 degrees.
        float speed = Math.min(1.0f, Math.abs(forward) / 6.0f);
        for (int index = 0; index < panels.length; index++) {
            double glide = COMET == this
                    ? Math.sin(2.6 * time - 0.48 * index)
                    : Math.sin(1.45 * time);
            double roll = Math.toRadians(COMET == this
                    ? 17 + 5 * glide + 19 * speed
                    : 28 + 8 * glide + 14 * speed);
            double pitch = Math.toRadians(COMET == this
                    ? -4 + 3 * glide
                    : 6 - 7 * glide - 9 * speed);
            float rc = (float) Math.cos(roll), rs = (float) Math.sin(roll);
            float pc = (float) Math.cos(pitch), ps = (float) Math.sin(pitch);
            int base = COMET == this ? 0xB8E1EA : 0x211D38;
            for (int side = -1; side <= 1; side += 2) {
                for (Facet facet : panels[index].faces) {
                    // The normal gets the same pitch-then-roll rotation as the vertices, and its x
                    // is negated for the left wing to match the mirror.
                    float variableX = pc * facet.nx - ps * facet.ny;
                    float variableY = ps * facet.nx + pc * facet.ny;
                    sink.face(side * (rc * variableX - rs * facet.nz), variableY,
                        rs * variableX + rc * facet.nz,
                        mix(tint, base, facet.tintWeight));
                    point(sink, facet.a, side, rc, rs, pc, ps);
                    // Mirroring x reverses triangle winding, so on the left side b and c are
                    // swapped to keep each triangle's winding consistent with its normal.
                    Point b = side > 0 ? facet.b : facet.c;
                    Point c = side > 0 ? facet.c : facet.b;
                    point(sink, b, side, rc, rs, pc, ps);
                    point(sink, c, side, rc, rs, pc, ps);
                    // The third corner is sent twice, so every facet reaches the Sink as four
                    // vertices.
                    point(sink, c, side, rc, rs, pc, ps);
                }
            }
        }
    }

    private static void point(Sink sink, Point p, int side, float rc, float rs,
                              float pc, float ps) {
        // Pitch turns the point in the x-y plane, then roll turns it in the x-z plane. The 1 added
        // before mirroring places each wing one unit out from x = 0, and y and z are shifted by
        // 2.5 and 1.2.
        float c = pc * p.x - ps * p.y;
        sink.vertex(side * (1 + rc * c - rs * p.z),
            2.5f + ps * p.x + pc * p.y, 1.2f + rs * c + rc * p.z);
    }

    /**
     * Blends a toward b with weight w out of 8: w = 8 gives a's RGB and w = 0 gives b's. Red and
     * blue share one masked multiply because eight times a byte stays below the next channel, and
     * alpha bits are dropped. For example, mix(0xFFFFFF, 0, 4) gives 0x7F7F7F.
     */
    private static int mix(int a, int b, int w) {
        int inv = 8 - w;
        return ((a & 0xFF00FF) * w + (b & 0xFF00FF) * inv >>> 3) & 0xFF00FF
            | ((a & 0x00FF00) * w + (b & 0x00FF00) * inv >>> 3) & 0x00FF00;
    }

    public interface Sink {
        void face(float nx, float ny, float nz, int color);

        void vertex(float x, float y, float z);
    }

    private static final class Point {
        final float x, y, z;

        Point(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private static final class Facet {
        final Point a, b, c;
        final float nx, ny, nz;
        final int tintWeight;

        Facet(Point a, Point b, Point c, int tintWeight) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.tintWeight = tintWeight;
            // The normal is the cross product of (b - a) and (c - a), so it follows the a, b, c
            // winding. Collinear points give length zero and NaN components.
            float ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
            float vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
            float x = uy * vz - uz * vy;
            float y = uz * vx - ux * vz;
            float z = ux * vy - uy * vx;
            float l = (float) Math.sqrt(x * x + y * y + z * z);
            nx = x / l;
            ny = y / l;
            nz = z / l;
        }
    }

    private static final class Panel {
        final Facet[] faces;

        /**
         * The outline is read as x, y pairs in the z = 0 plane and closed back to its first pair,
         * so its length must be even. Each edge makes a top facet to the raised center and an
         * underside facet to floor, which lies directly below at -0.4 times cz, with reversed
         * winding. Top weights cycle 8, 6, 4, 2 by edge, and undersides use 3.
         */
        Panel(float cx, float cy, float cz, float... outline) {
            Point center = new Point(cx, cy, cz);
            Point floor = new Point(cx, cy, -0.4f * cz);
            faces = new Facet[outline.length];
            for (int i = 0; i < outline.length; i += 2) {
                int nextIndex = (i + 2) % outline.length;
                Point a = new Point(outline[i], outline[i + 1], 0);
                Point b = new Point(outline[nextIndex], outline[nextIndex + 1], 0);
                faces[i] = new Facet(center, a, b, 8 - (i / 2 % 4 * 2));
                faces[i + 1] = new Facet(floor, b, a, 3);
            }
        }
    }
}
