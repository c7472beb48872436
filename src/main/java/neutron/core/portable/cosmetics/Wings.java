/*
 * Draws back-worn wings for an id. Faceted designs are handed to FacetedWings, which sends
 * coloured faces through a Sink into the mesh. The "fin" and "glider" ids are built here from
 * boxes: a shared back block, and two mirrored arms that flap with a sine of time. Other ids draw
 * nothing.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.FacetedWings;

/** Back-worn wings: faceted designs, fins or gliders. */
final class Wings {
    private Wings() {
    }

    static void draw(MeshBuilder mesh, String id, CosmeticPose pose) {
        // A null result means the id has no faceted design, so the code falls through to the
        // built-in ids.
        FacetedWings render = FacetedWings.forId(id);
        if (render != null) {
            mesh.textured(false);
            render.draw(new FacetedWings.Sink() {
                // The face call sets the normal and colour that later vertex calls use.
                public void face(float nx, float ny, float nz, int rgb) {
                    mesh.normal(nx, ny, nz);
                    mesh.color((rgb >> 16) / 255f,
                        ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
                }

                public void vertex(float x, float y, float z) {
                    mesh.vertex(x, y, z);
                }
            }, pose.outfit.color, pose.seconds, pose.motion.forward);
            return;
        }
        boolean fins = "fin".equals(id);
        if (!fins && !"glider".equals(id)) return;
        float flap = (float) Math.sin(pose.seconds * (fins ? 2.4 : 1.5));
        // The fins swing between 12° and 20°, and the glider between 10° and 14°.
        float spread = fins ? 16 + 4 * flap : 12 + 2 * flap;
        mesh.textured(false);
        Mesh.box(mesh, -2, 1, 0, 4, 3, 1.5f, fins ? 0x193E49 : 0x4C3931);
        for (int side = -1; side <= 1; side += 2) {
            mesh.push();
            mesh.translate(side * 1.75f, 2.5f, 1.25f);
            // Rotating by -side·spread mirrors the swing, so both arms open outward together.
            mesh.rotate(-side * spread, 0, 1, 0);
            if (fins) fin(mesh, side, pose.outfit.color);
            else {
                mesh.rotate(25, 1, 0, 0);
                glider(mesh, side, pose.outfit.color);
            }
            mesh.pop();
        }
    }

    private static void fin(MeshBuilder mesh, int side, int accent) {
        for (int vane = 0; vane < 3; vane++) {
            mesh.push();
            // The three vanes fan at side·88°, side·62° and side·36° about z, with lengths 6, 8
            // and 10. Each one sits 0.42 further back in z.
            mesh.rotate(side * (88 - 26 * vane), 0, 0, 1);
            float length = 6 + 2 * vane;
            float depth = 0.42f * vane;
            box(mesh, side, -0.70f, -length, depth, 1.45f, length, 0.70f,
                0x215865);
            box(mesh, side, 0.75f, 1.5f - length, depth + 0.1f, 1.1f,
                length - 2, 0.5f, 0x399C98);
            box(mesh, side, -0.70f, -length - 1, depth + 0.08f, 0.85f, 1,
                0.54f, 0x85E1CA);
            mesh.pop();
        }
        box(mesh, side, -1, -1, 0.85f, 2, 2, 1, 0x244951);
        box(mesh, side, -0.45f, -0.45f, 1.85f, 0.9f, 0.9f, 0.2f, accent);
    }

    private static void glider(MeshBuilder mesh, int side, int accent) {
        // The chord shrinks from 6 to 3 and the sweep grows from 0 to 2.1 as the panels run
        // outward along x from 0 to 12. Colours alternate by even and odd panel.
        for (int panel = 0; panel < 4; panel++) {
            float chord = 6 - panel;
            float sweep = panel * 0.7f;
            box(mesh, side, panel * 3, sweep, 0, 3, chord, 0.45f,
                panel % 2 == 0 ? 0xC05A36 : 0xE4944F);
            box(mesh, side, panel * 3, sweep - 0.35f, -0.10f, 3, 0.7f, 0.75f,
                0x503C34);
            box(mesh, side, panel * 3, sweep + 0.35f, 0.45f, 0.4f,
                chord - 0.35f, 0.24f, 0x84513D);
        }
        box(mesh, side, 11, 2.6f, 0.45f, 0.75f, 2.15f, 0.12f, accent);
    }

    private static void box(MeshBuilder mesh, int side, float x, float y,
        float z, float w, float h, float d, int rgb) {
        // Mirrors across x=0 for the left side. For example, x=3 and w=3 spans [3,6] on the right
        // and [-6,-3] on the left.
        Mesh.box(mesh, side > 0 ? x : -x - w, y, z, w, h, d, rgb);
    }
}
