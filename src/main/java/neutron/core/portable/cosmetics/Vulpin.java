/*
 * Builds a fox-like figure from axis-aligned textured boxes, posed under nested transforms.
 * Breathing comes from a sine of pose.seconds, and sitting comes from crouching or the size of the
 * stride. Both scale the body and tilt the head and tail. Every push is paired with a pop before
 * draw returns, so the caller's transform comes back unchanged.
 */
package neutron.core.portable.cosmetics;

/**
* A small fox-like mascot with a fluffy tail, built from textured boxes.
* Each face takes an 8×8 tile from a 32×16 texture sheet.
*/
final class Vulpin {
    /**
     * Each constant is a tile index on the 4×2 grid of 8-pixel tiles: the column is tile % 4 and
     * the row is tile / 4.
     */
    private static final int FUR = 0, FACE = 1, BIB = 2, EAR = 3, SOCK = 4,
        CREAM = 5, BRUSH = 6, NOSE = 7;
    /**
     * These are corner indices for the six box faces. Bit 0 selects +w in x, bit 1 selects +h in
     * y, and bit 2 selects +d in z. Entries line up with NORMALS by position.
     */
    private static final int[][] FACES = {
        {0, 2, 3, 1}, {5, 7, 6, 4}, {4, 6, 2, 0},
        {1, 3, 7, 5}, {4, 0, 1, 5}, {2, 6, 7, 3}
    };
    private static final int[][] NORMALS = {
        {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}
    };

    static void draw(MeshBuilder mesh, CosmeticPose pose) {
        mesh.textured(true);
        mesh.color(1, 1, 1);

        float breath = (float) Math.sin(pose.seconds * 2.6);
        // Crouching forces a full sit. Otherwise a stride of ±0.5 gives half.
        float sit = pose.motion.crouching ? 1 : Math.min(1, Math.abs(pose.motion.stride));

        mesh.push();
        // Only y is scaled. At full sit with no breath the height is 0.88.
        mesh.scale(1, 1 + 0.018f * breath - 0.12f * sit, 1);

        // The literal 2 is the BIB tile on the front face.
        box(mesh, -0.87f, -2.05f, -0.77f, 1.74f, 1.76f, 1.9f, 2, FUR);

        for (int side = -1; side <= 1; side += 2) {
            float x = side * 0.55f;
            box(mesh, x - 0.24f, -1.18f, -0.92f, 0.48f, 1.18f, 0.68f,
                SOCK, SOCK);
            box(mesh, side * 0.8f - 0.34f, -1.17f, 0.09f,
                0.68f, 1.17f, 1.12f, FUR, FUR);
        }

        mesh.push();
        mesh.translate(0, -1.95f, -0.36f);
        // The head rotations apply about the neck point set by the translate before them, so their
        // order matters.
        mesh.rotate(6 * (float) Math.sin(pose.seconds * 1.4), 0, 1, 0);
        mesh.rotate(2.5f * breath + 8 * sit, 1, 0, 0);
        box(mesh, -1.22f, -1.57f, -0.96f, 2.44f, 1.75f, 1.79f, 1, FUR);
        box(mesh, -0.46f, -0.41f, -1.28f, 0.92f, 0.49f, 0.49f, CREAM, CREAM);
        box(mesh, -0.23f, -0.47f, -1.36f, 0.46f, 0.25f, 0.25f, NOSE, NOSE);

        for (int side = -1; side <= 1; side += 2) {
            mesh.push();
            mesh.translate(side * 0.74f, -1.50f, 0);
            // The ears lean away from the centre because the sign follows side.
            mesh.rotate(side * (12 + 3 * breath), 0, 0, 1);
            box(mesh, -0.36f, -0.76f, -0.52f, 0.72f, 0.8f, 0.56f,
                EAR, FUR);
            box(mesh, -0.19f, -1.02f, -0.46f, 0.38f, 0.28f, 0.42f,
                NOSE, NOSE);
            mesh.pop();
        }
        mesh.pop();

        mesh.push();
        mesh.translate(0.41f, -0.54f, 0.84f);
        mesh.rotate(28 + 11 * (float) Math.sin(pose.seconds * 2.0), 0, 1, 0);
        mesh.rotate(-52, 1, 0, 0);
        box(mesh, -0.36f, -1.31f, -0.32f, 0.72f, 1.36f, 0.72f,
            BRUSH, BRUSH);
        // This translate comes after the tail-base box, so the tip box is placed and bent relative
        // to the already rotated base, like a second joint.
        mesh.translate(0, -1.15f, 0);
        mesh.rotate(41 + 8 * sit, 1, 0, 0);
        box(mesh, -0.52f, -0.91f, -0.50f, 1.04f, 1.02f, 1.0f,
            BRUSH, BRUSH);
        box(mesh, -0.37f, -1.48f, -0.39f, 0.74f, 0.58f, 0.78f,
            CREAM, CREAM);
        mesh.pop();
        mesh.pop();
    }

    /**
     * Only face 0, the -z face, uses the front tile; the other five use the side tile.
     */
    private static void box(MeshBuilder mesh, float x, float y, float z,
        float w, float h, float d, int front, int side) {
        for (int face = 0; face < FACES.length; face++) {
            int tile = face == 0 ? front : side;
            int[] n = NORMALS[face];
            mesh.normal(n[0], n[1], n[2]);
            for (int i = 0; i < 4; i++) {
                int v = FACES[face][i];
                // The 0.01 and 7.99 insets keep sampling inside the tile. For example, NOSE=7 sits
                // at column 3, row 1, so u runs from about 0.75 to 1 and v from about 0.5 to 1.
                float tx = (tile % 4) * 8 + (i >= 2 ? 7.99f : 0.01f);
                float ty = (tile / 4) * 8 + (i == 1 || i == 2 ? 7.99f : 0.01f);
                mesh.uv(tx / 32f, ty / 16f);
                mesh.vertex(x + (v & 1) * w, y + ((v >> 1) & 1) * h,
                    z + ((v >> 2) & 1) * d);
            }
        }
    }
}
