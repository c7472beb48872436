/*
 * Draws a bobbing wisp: a lathe surface made of eight sides and five height bands, plus two small
 * spinning bipyramid sparks. Unit circle tables are filled once in the static block and shared by
 * the body and the sparks. The whole figure follows an elliptical drift and a sway from
 * pose.seconds inside one push/pop pair.
 */
package neutron.core.portable.cosmetics;

/** A floating wisp that bobs beside the wearer, with two spinning sparks. */
final class Wisp {
    private static final int SIDES = 8;
    /**
     * These tables have SIDES+1 entries, so the last quad can use index SIDES as a seam copy.
     */
    private static final float[] X = new float[SIDES + 1];
    private static final float[] Z = new float[SIDES + 1];
    private static final float[] HEIGHT =
        {-1.6f, -1.0f, -0.5f, 0.6f, 1.05f, 1.45f};
    /**
     * A radius of 0 at the first and last bands closes the surface at single points.
     */
    private static final float[] RADIUS = {0, 0.85f, 1.4f, 1.4f, 0.95f, 0};
    private static final float[] V =
        {0, 0.1875f, 0.3125f, 0.6875f, 0.875f, 1};

    static {
        for (int i = 0; i <= SIDES; i++) {
            // The i % SIDES makes entry SIDES repeat angle 0. The seam vertex then matches vertex
            // 0 in position but gets u = 1.
            double angle = i % SIDES * 2 * Math.PI / SIDES;
            X[i] = (float) -Math.sin(angle);
            Z[i] = (float) Math.cos(angle);
        }
    }

    static void draw(MeshBuilder mesh, CosmeticPose pose) {
        double time = pose.seconds * 1.9;
        mesh.push();
        mesh.translate(0.55f + 0.24f * (float) Math.cos(time),
            -2.55f + 0.32f * (float) Math.sin(time),
            0.22f * (float) Math.sin(time));
        mesh.rotate(12 * (float) Math.sin(time * 0.6), 0, 1, 0);
        for (int band = 0; band < HEIGHT.length - 1; band++) {
            for (int i = 0; i < SIDES; i++) {
                vertex(mesh, i, band);
                vertex(mesh, i, band + 1);
                vertex(mesh, i + 1, band + 1);
                vertex(mesh, i + 1, band);
            }
        }
        // The sparks inherit the body's drift, then get a 19° tilt and a spin of 84° a second.
        mesh.rotate(19, 0, 0, 1);
        mesh.rotate((float) (pose.seconds * 84 % 360), 0, 1, 0);
        spark(mesh, 2.04f, 0.32f);
        spark(mesh, -1.91f, 0.21f);
        mesh.pop();
    }

    private static void vertex(MeshBuilder mesh, int side, int band) {
        float y = HEIGHT[band];
        float radius = RADIUS[band];
        float x = X[side] * radius;
        float z = Z[side] * radius;
        // At the poles the radius is 0 and y is nonzero, so the normal becomes (0, ±1, 0).
        float inverse = 1f / (float) Math.sqrt(radius * radius + y * y);
        mesh.normal(x * inverse, y * inverse, z * inverse);
        mesh.uv(side / (float) SIDES, V[band]);
        mesh.vertex(x, y, z);
    }

    private static void spark(MeshBuilder mesh, float x, float size) {
        // Stepping by 2 gives four sides: a square bipyramid whose tips are 1.6·size above and
        // below the ring.
        for (int i = 0; i < SIDES; i += 2) {
            int next = i + 2;
            // For points 90° apart, X and Z sum to length √2. Multiplying by 0.57735 (1/√3) and
            // pairing it with y = ±1/√3 gives a unit normal.
            float nx = (X[i] + X[next]) * 0.57735f;
            float nz = (Z[i] + Z[next]) * 0.57735f;
            mesh.normal(nx, -0.57735f, nz);
            mesh.uv(0.203125f, 0.21875f);
            mesh.vertex(x, -size * 1.6f, 0);
            mesh.vertex(x + size * X[i], 0, size * Z[i]);
            mesh.vertex(x + size * X[next], 0, size * Z[next]);
            mesh.repeatLast();
            mesh.normal(nx, 0.57735f, nz);
            mesh.uv(0.203125f, 0.28125f);
            mesh.vertex(x, size * 1.6f, 0);
            mesh.vertex(x + size * X[next], 0, size * Z[next]);
            mesh.vertex(x + size * X[i], 0, size * Z[i]);
            mesh.repeatLast();
        }
    }
}
