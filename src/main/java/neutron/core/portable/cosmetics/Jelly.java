/*
 * Draws a small animated companion built from untextured boxes, two flat coloured quads and four
 * textured side walls. Its height pulses over time from pose.seconds. All transforms stay inside
 * one push/pop pair, so the caller's matrix is left as it was.
 */
package neutron.core.portable.cosmetics;

/** Small sculpted companion. */
final class Jelly {
    private Jelly() {}

    static void draw(MeshBuilder mesh, CosmeticPose pose) {
        mesh.push();
        // Squash and stretch while keeping the volume roughly constant.
        float bob = 1.0f + .105f * (float) Math.sin(pose.seconds * 4.8);
        // bob * stretch * stretch equals 1, so the widths shrink as the height grows. For example,
        // bob 1.105 gives stretch of about 0.951.
        float stretch = (float) (1.0/Math.sqrt(bob));
        mesh.scale(stretch, bob, stretch);
        mesh.textured(false);
        Mesh.box(mesh, -1.55f, -.45f, -1.55f, 3.10f, .45f, 3.10f, 0x874D99);
        Mesh.box(mesh, -1.55f, -3.65f, -1.55f, 3.10f, .30f, 3.10f, 0xEAA0C6);
        Mesh.box(mesh, -.30f, -4.05f, -.25f, .40f, .40f, .45f, 0x457F69);
        Mesh.box(mesh, -1.05f, -4.32f, -.36f, .88f, .36f, .65f, 0x65B98B);
        Mesh.box(mesh, .02f, -4.14f, -.10f, .70f, .28f, .56f, 0x9BDB96);
        // The bottom and top quads span ±1.8, wider than the ±1.55 boxes, and use normals facing
        // -y and +y.
        mesh.color(.88f, .55f, .73f);
        mesh.normal(0, -1, 0);
        mesh.vertex(-1.8f, -3.35f, -1.8f);
        mesh.vertex(1.8f, -3.35f, -1.8f);
        mesh.vertex(1.8f, -3.35f, 1.8f);
        mesh.vertex(-1.8f, -3.35f, 1.8f);
        mesh.color(.58f, .32f, .56f);
        mesh.normal(0, 1, 0);
        mesh.vertex(-1.8f, -.45f, 1.8f);
        mesh.vertex(1.8f, -.45f, 1.8f);
        mesh.vertex(1.8f, -.45f, -1.8f);
        mesh.vertex(-1.8f, -.45f, -1.8f);
        // The white colour lets the texture show unchanged on the side walls.
        mesh.textured(true);
        mesh.color(1, 1, 1);
        // Each wall is the same z = -1.8 quad, rotated 90 degrees about y after it is emitted, so
        // four passes close the sides. Side 0 samples u 0 to 0.5 and the other three sample 0.5 to
        // 1.
        for (int side = 0; side < 4; side++) {
            float u = side == 0 ? 0 :.5f;
            mesh.normal(0, 0, -1);
            vertex(mesh, u, 0, -1.8f, -3.35f);
            vertex(mesh, u, 1, -1.8f, -.45f);
            vertex(mesh, u + .5f, 1, 1.8f, -.45f);
            vertex(mesh, u + .5f, 0, 1.8f, -3.35f);
            mesh.rotate(90, 0, 1, 0);
        }
        mesh.pop();
    }

    /**
     * z is fixed at -1.8, so only u, v, x and y change per corner.
     */
    private static void vertex(MeshBuilder mesh, float u, float vv, float x, float y) {
        mesh.uv(u, vv);
        mesh.vertex(x, y, -1.8f);
    }
}
