/*
 * Builds a cosmetic shield mesh for an id. Ids that ShieldDesign supports get layered extrusions
 * through its callback; "crest" and "prism" are built here from their outline tables; any other id
 * draws nothing. The built-in shields are stacked along z: a back cap at -0.6, a rim from -0.6 to
 * 0.4, a bevel rising to a 90% inset at 0.85, and a textured face there tinted by the charge
 * colour. The mounts and grip bar hang behind the shield at negative z. All helpers read the
 * outline tables, and none of them change them.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.ShieldDesign;

/** Themed cosmetic shields generated from their outline tables. */
final class Shield {
    /**
     * Both outlines are convex and run so that the edge normal built in sides points outward. For
     * example, the edge (-5,-8)→(5,-8) gives the normal (0,-1).
     */
    private static final float[][] CREST = {
        {-5, -8}, {5, -8}, {6, -6}, {5.5f, 1.5f}, {4, 4.5f}, {0, 8}, {-4, 4.5f}, {-5.5f, 1.5f}, {-6, -6}
    };
    private static final float[][] PRISM = {
        {0, -8}, {4, -6}, {6, -2}, {6, 2}, {3, 6}, {0, 8}, {-3, 6}, {-6, 2}, {-6, -2}, {-4, -6}
    };
    private static final float[][] GRIP_BAR = {{-0.65f, -3}, {0.65f, -3}, {0.65f, 3}, {-0.65f, 3}};
    private static final float[][] UPPER_MOUNT = {
        {-0.65f, -3}, {0.65f, -3}, {0.65f, -2}, {-0.65f, -2}
    };
    private static final float[][] LOWER_MOUNT = {{-0.65f, 2}, {0.65f, 2}, {0.65f, 3}, {-0.65f, 3}};
    /**
     * Scale of the front face against the rim, shared by bevel and the final cap so that their
     * edges meet.
     */
    private static final float INSET = 0.9f;

    private Shield() {}

    static void draw(MeshBuilder mesh, String id, int charge) {
        // Each layer from ShieldDesign is an outline extruded from z0 to z1, with edge-coloured
        // sides and face-coloured caps at both ends.
        if (ShieldDesign.supports(id)) {
            mesh.textured(false);
            ShieldDesign.draw(id, charge, (outline, z0, z1, face, edge) -> {
                color(mesh, edge);
                sides(mesh, outline, z0, z1);
                color(mesh, face);
                cap(mesh, outline, 1, z0, false, false);
                cap(mesh, outline, 1, z1, true, false);
            });
            return;
        }
        boolean crest = "crest".equals(id);
        if (!crest && !"prism".equals(id)) return;
        float[][] outline = crest ? CREST : PRISM;
        mesh.textured(false);
        mesh.color(0.20f, 0.18f, 0.17f);
        cap(mesh, outline, 1, -0.6f, false, false);
        mesh.color(0.29f, 0.32f, 0.35f);
        sides(mesh, outline, -0.6f, 0.4f);
        if (crest) mesh.color(0.84f, 0.67f, 0.38f);
        else mesh.color(0.68f, 0.83f, 0.90f);
        bevel(mesh, outline);
        mesh.color(0.32f, 0.33f, 0.34f);
        sides(mesh, UPPER_MOUNT, -1.8f, -0.6f);
        sides(mesh, LOWER_MOUNT, -1.8f, -0.6f);
        mesh.color(0.38f, 0.24f, 0.17f);
        sides(mesh, GRIP_BAR, -2.7f, -1.8f);
        cap(mesh, GRIP_BAR, 1, -2.7f, false, false);
        cap(mesh, GRIP_BAR, 1, -1.8f, true, false);
        mesh.textured(true);
        // The charge is packed RGB. For example, 0xFF8000 gives a tint of 1, about 0.502 and 0.
        mesh.color(((charge >> 16) & 255) / 255f, ((charge >> 8) & 255) / 255f,
            (charge & 255) / 255f);
        cap(mesh, outline, INSET, 0.85f, true, true);
    }

    /**
     * Unpacks 0xRRGGBB into three 0..1 channels, the same way as the charge tint.
     */
    private static void color(MeshBuilder mesh, int rgb) {
        mesh.color(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
    }

    /**
     * Fans triangles from outline vertex 0, which is only correct for convex outlines. An outline
     * of n points gives n-2 triangles, so the 9-point crest gives 7.
     */
    private static void cap(MeshBuilder m, float[][] outline, float scale, float z,
        boolean outward, boolean diamond) {
        // When outward is false, corner reads the outline backwards, so the winding flips to match
        // the -z normal.
        m.normal(0, 0, outward ? 1 : -1);
        for (int i = 1; i + 1 < outline.length; i++) {
            corner(m, outline, 0, scale, z, outward, diamond);
            corner(m, outline, i, scale, z, outward, diamond);
            corner(m, outline, i + 1, scale, z, outward, diamond);
            m.repeatLast();
        }
    }

    private static void corner(MeshBuilder m, float[][] outline, int source, float scale,
        float z, boolean outward, boolean diamond) {
        // Reversed order maps source 0 to the last entry, so the fan hub moves but the same
        // polygon is covered.
        float[] p = outline[outward ? source : outline.length - 1 - source];
        // The uv uses unscaled points, so the ±6 by ±8 outline fills the texture at any scale. For
        // example, (6,-2) maps to u 1.0 and v 0.375.
        if (diamond) m.uv(0.5f + p[0] / 12f, 0.5f + p[1] / 16f);
        m.vertex(p[0] * scale, p[1] * scale, z);
    }

    private static void sides(MeshBuilder m, float[][] outline, float z0, float z1) {
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i];
            float[] b = outline[(i + 1) % outline.length];
            float ex = b[0] - a[0];
            float ey = b[1] - a[1];
            float len = (float) Math.sqrt(ex * ex + ey * ey);
            // The normal is the edge direction turned a quarter turn in the xy plane and
            // normalised.
            m.normal(ey / len, -ex / len, 0);
            m.vertex(a[0], a[1], z0);
            m.vertex(b[0], b[1], z0);
            m.vertex(b[0], b[1], z1);
            m.vertex(a[0], a[1], z1);
        }
    }

    private static void bevel(MeshBuilder m, float[][] outline) {
        for (int i = 0; i < outline.length; i++) {
            float[] a = outline[i];
            float[] b = outline[(i + 1) % outline.length];
            // The normal is the cross product of the edge with the slant from the rim edge up to
            // its inset copy. The 0.45 is the z rise from 0.4 to 0.85, and nz works out to
            // (1-INSET)·(ax·by − ay·bx).
            float nx = (b[1] - a[1]) * 0.45f;
            float ny = (a[0] - b[0]) * 0.45f;
            float nz = (a[0] * b[1] - a[1] * b[0]) * (1 - INSET);
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            m.normal(nx / len, ny / len, nz / len);
            m.vertex(a[0], a[1], 0.4f);
            m.vertex(b[0], b[1], 0.4f);
            m.vertex(b[0] * INSET, b[1] * INSET, 0.85f);
            m.vertex(a[0] * INSET, a[1] * INSET, 0.85f);
        }
    }
}
