/*
 * Extrudes an animated cape strip along the pose's cape curve. Sample 0 is the top, and each
 * following sample adds a segment with front, back, left and right quads. The previous sample's
 * position and v are carried forward so that neighbouring segments share edges. A top cap and a
 * bottom cap close the ends. The texture frame is picked from the time, and every v is offset into
 * that frame's slice of the atlas.
 */
package neutron.core.portable.cosmetics;

/** Animated cape drawn as a thick strip of segments along the pose's cape
	   curve, with its frames stacked vertically in the atlas. */
final class WavyCape {
    private static final float HALF_WIDTH = 5, THICKNESS = 1;

    static void draw(MeshBuilder mesh, CosmeticPose pose, CapeAtlas atlas,
        int frames) {
        // The segment count from the outfit is clamped to the range 4..32.
        int segments = Math.max(4, Math.min(32, pose.outfit.segments));
        // The animation plays eight frames a second, and floorMod keeps the frame non-negative for
        // negative times. For example, 1.3 s with 4 frames gives floor(10.4) = 10, which is frame
        // 2. frames must be nonzero.
        int frame = (int) Math.floorMod(
            (long) Math.floor(pose.seconds * 8.0), frames);
        // This is one atlas row in v units within a frame. v0 is the top of the selected frame.
        float frameHeight = 1f / ((float) atlas.height * frames);
        float v0 = (float) frame / frames;

        float x0 = pose.capeX(0), y0 = pose.capeY(0), z0 = pose.capeZ(0);
        float front = z0 + THICKNESS;
        float v1 = v0 + frameHeight;
        mesh.normal(0, -1, 0);
        atlas.vertex(mesh, x0 - HALF_WIDTH, y0, z0, 11, v0);
        atlas.vertex(mesh, x0 + HALF_WIDTH, y0, z0, 1, v0);
        atlas.vertex(mesh, x0 + HALF_WIDTH, y0, front, 1, v1);
        atlas.vertex(mesh, x0 - HALF_WIDTH, y0, front, 11, v1);

        for (int segment = 1; segment <= segments; segment++) {
            float x = pose.capeX(segment);
            float y = pose.capeY(segment);
            float z = pose.capeZ(segment);
            // v goes from row 1 at segment 0 to row 17 at the last segment, whatever the segment
            // count.
            float vt = v0 + (1 + 16f * segment / segments) * frameHeight;

            float left0 = x0 - HALF_WIDTH, right0 = x0 + HALF_WIDTH;
            float left1 = x - HALF_WIDTH, right1 = x + HALF_WIDTH;
            float front1 = z + THICKNESS;

            // The front and back normals are perpendicular to the segment's y-z step.
            float slopeNormal = inverseLength(y - y0, z - z0);
            mesh.normal(0, -(z - z0) * slopeNormal, (y - y0) * slopeNormal);
            atlas.vertex(mesh, left0, y0, front, 11, v1);
            atlas.vertex(mesh, right0, y0, front, 1, v1);
            atlas.vertex(mesh, right1, y, front1, 1, vt);
            atlas.vertex(mesh, left1, y, front1, 11, vt);

            mesh.normal(0, (z - z0) * slopeNormal, -(y - y0) * slopeNormal);
            atlas.vertex(mesh, right0, y0, z0, 22, v1);
            atlas.vertex(mesh, left0, y0, z0, 12, v1);
            atlas.vertex(mesh, left1, y, z, 12, vt);
            atlas.vertex(mesh, right1, y, z, 22, vt);

            // The side normals are perpendicular to the segment's x-y step.
            float inverseRun = inverseLength(x - x0, y - y0);
            mesh.normal(-(y - y0) * inverseRun, (x - x0) * inverseRun, 0);
            atlas.vertex(mesh, left0, y0, z0, 12, v1);
            atlas.vertex(mesh, left0, y0, front, 11, v1);
            atlas.vertex(mesh, left1, y, front1, 11, vt);
            atlas.vertex(mesh, left1, y, z, 12, vt);

            mesh.normal((y - y0) * inverseRun, -(x - x0) * inverseRun, 0);
            atlas.vertex(mesh, right0, y0, front, 1, v1);
            atlas.vertex(mesh, right0, y0, z0, 0, v1);
            atlas.vertex(mesh, right1, y, z, 0, vt);
            atlas.vertex(mesh, right1, y, front1, 1, vt);

            // Sliding the window forward makes the next segment start exactly at this one's end.
            x0 = x; y0 = y; z0 = z; front = front1; v1 = vt;
        }

        // Cap the lower end of the strip.
        mesh.normal(0, 1, 0);
        atlas.vertex(mesh, x0 - HALF_WIDTH, y0, z0 + THICKNESS, 21,
            v0 + frameHeight);
        atlas.vertex(mesh, x0 + HALF_WIDTH, y0, z0 + THICKNESS, 11,
            v0 + frameHeight);
        atlas.vertex(mesh, x0 + HALF_WIDTH, y0, z0, 11, v0);
        atlas.vertex(mesh, x0 - HALF_WIDTH, y0, z0, 21, v0);
    }

    /**
     * Returns 0 for a zero-length step, so a repeated sample gives a zero normal rather than NaN.
     */
    private static float inverseLength(float a, float b) {
        float length = (float) Math.sqrt(a * a + b * b);
        return length > 0 ? 1f / length : 0f;
    }
}
