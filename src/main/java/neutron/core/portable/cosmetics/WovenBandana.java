/*
 * Builds a head-worn cloth band as a mesh, once for each enum constant, then recolours that mesh
 * on every draw. The constructor wraps four strip panels around the head, turning 90 degrees about
 * Y after each, so only the first panel gets the shaped front hem. It then adds a knot box with
 * two tie boxes. draw scales each stored vertex shade by the caller's colour and passes the result
 * to a Vertex sink.
 */
package neutron.core.portable.cosmetics;

public enum WovenBandana {
    NOMAD(true),
    DRIFT(false);

    private static final float TOP = -7.25F, FRONT = -4.56F, SIDE = 4.56F, SEAM = 3.98F;
    private final boolean terraced;
    private final CosmeticMesh cloth;

    WovenBandana(boolean terraced) {
        this.terraced = terraced;
        MeshBuilder out = new MeshBuilder();
        out.textured(false);
        // The turn after the fourth panel brings the builder back to its start, so the knot placed
        // next sits at z=+4.56, opposite the front panel at FRONT.
        for (int side = 0; side < 4; side++) {
            panel(out, side == 0);
            out.rotate(90, 0, 1, 0);
        }
        knot(out);
        cloth = out.finish(null, Attachment.HEAD);
    }

    public static WovenBandana forId(String id) {
        return "nomad".equals(id) ? NOMAD : "drift".equals(id) ? DRIFT : null;
    }

    public void draw(int argb, Vertex sink) {
        // Alpha is ignored, and each vertex's low colour byte acts as a brightness: a shade of
        // 0.54 turns 0xFFFF8000 into r=0.54, g≈0.27, b=0.
        float r = (argb >>> 16 & 255) / 255F, g = (argb >>> 8 & 255) / 255F, b = (argb & 255) / 255F;
        cloth.emit((x, y, z, u, v, nx, ny, nz, color, textured) -> {
            float light = (color & 255) / 255F;
            sink.emit(x, y, z, nx, ny, nz, r * light, g * light, b * light);
        });
    }

    private void panel(MeshBuilder m, boolean front) {
        for (int i = 0; i < 8; i++) {
            float x0 = -1 + (float) i / 4, x1 = x0 + 0.25F;
            // y0 and y1 are the drops from TOP to the hem at the strip's two edges, so TOP + y
            // equals hem(x).
            float y0 = hem(front, x0) - TOP, y1 = hem(front, x1) - TOP;
            float wave0, wave1;
            // Terraced strips keep a level band whose height peaks mid-panel (0.25 at i=0, 0.61 at
            // i=3 and 4); the other style slants each band and repeats every four strips (i=3 runs
            // 0.57 to 0.72).
            if (terraced) {
                wave0 = wave1 = 0.25F + 0.12F * Math.min(i, 7 - i);
            } else {
                wave0 = 0.12F + 0.15F * (i % 4);
                wave1 = wave0 + 0.15F;
            }
            float[] top0 = {0, 0.07F, wave0, wave0 + 0.11F, wave0 + 0.2F, 0.95F, 1};
            float[] top1 = {0, 0.07F, wave1, wave1 + 0.11F, wave1 + 0.2F, 0.95F, 1};
            float faces[] = {0.54F, 0.77F, 1, 0.43F, 0.66F, 0.46F};
            m.normal(0, 0, -1);
            for (int face = 0; face < faces.length; face++) {
                float c = faces[face];
                m.color(c, c, c);
                m.vertex(x0 * SIDE, TOP + y0 * top0[face], FRONT);
                m.vertex(x0 * SIDE, TOP + y0 * top0[face + 1], FRONT);
                m.vertex(x1 * SIDE, TOP + y1 * top1[face + 1], FRONT);
                m.vertex(x1 * SIDE, TOP + y1 * top1[face], FRONT);
            }
            m.color(0.54F, 0.54F, 0.54F);
            m.normal(0, -1, 0);
            m.vertex(x0 * SEAM, TOP, -SEAM);
            m.vertex(x0 * SIDE, TOP, FRONT);
            m.vertex(x1 * SIDE, TOP, FRONT);
            m.vertex(x1 * SEAM, TOP, -SEAM);
            // The x part of this normal is the hem's slope across the strip, so the underside
            // tilts with it.
            m.normal(((TOP + y0) - (TOP + y1)) / ((x1 - x0) * SIDE), 1, 0);
            m.vertex(x0 * SIDE, TOP + y0, FRONT);
            m.vertex(x0 * SEAM, TOP + y0, -SEAM);
            m.vertex(x1 * SEAM, TOP + y1, -SEAM);
            m.vertex(x1 * SIDE, TOP + y1, FRONT);
        }
    }

    private float hem(boolean front, float x) {
        if (terraced) {
            // On the front, the terraced hem rises to its highest point at x=0.5 (fold 1, giving
            // -3.9) and returns to -5.35 at both ends; other panels stay flat.
            float fold = x <= 0.5F ? (x + 1) / 1.5F : (1 - x) / 0.5F;
            return -5.35F + (front ? 1.45F * fold : 0);
        }
        return -5.45F - (front ? 0.5F * (1 - Math.abs(x)) : 0);
    }

    private void knot(MeshBuilder m) {
        m.translate(terraced ? 2.4F : -2.7F, -6.1F, 4.56F);
        Mesh.box(m, -0.67F, -0.52F, 0, 1.34F, 1.04F, 0.8F, 12303291);
        if (terraced) {
            tie(m, -24F, 1.8F, 0.74F);
            tie(m, 32F, 2.55F, 0.84F);
        } else {
            tie(m, -33F, 3.05F, 0.58F);
            tie(m, -54F, 4.15F, 0.65F);
        }
    }

    private static void tie(MeshBuilder m, float roll, float length, float width) {
        // push and pop keep each tie's rotations from carrying into the next tie.
        m.push();
        m.rotate(roll, 0, 0, 1);
        m.rotate(13F, 1, 0, 0);
        Mesh.box(m, -width / 2, 0.25F, 0.18F, width, length, 0.33F, 13290186);
        m.pop();
    }

    public interface Vertex {
        void emit(float x, float y, float z, float nx, float ny, float nz, float r, float g, float b);
    }
}
