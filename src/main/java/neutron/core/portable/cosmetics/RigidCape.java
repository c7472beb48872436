/*
 * Draws a static cape: the straight, hanging rest shape of WavyCape as one box, 10 wide, 16 long
 * and 1 thick, hanging from the origin along +y with its front face at z = 1. Faces use the same
 * atlas columns and rows as WavyCape, and the frame is picked from the time at eight a second.
 */
package neutron.core.portable.cosmetics;

/** Cape drawn without the cloth simulation. */
final class RigidCape {
	private static final float HALF_WIDTH = 5, LENGTH = 16, THICKNESS = 1;

	private RigidCape() {}

	static void draw(MeshBuilder mesh, CosmeticPose pose, CapeAtlas atlas, int frames) {
		int frame = (int) Math.floorMod((long) Math.floor(pose.seconds * 8.0), frames);
		// One atlas row within a frame; v0 is the top of the selected frame.
		float row = 1f / ((float) atlas.height * frames);
		float v0 = (float) frame / frames;
		float top = v0 + row, bottom = v0 + 17 * row;
		float l = -HALF_WIDTH, r = HALF_WIDTH;

		mesh.normal(0, -1, 0);
		atlas.vertex(mesh, l, 0, 0, 11, v0);
		atlas.vertex(mesh, r, 0, 0, 1, v0);
		atlas.vertex(mesh, r, 0, THICKNESS, 1, top);
		atlas.vertex(mesh, l, 0, THICKNESS, 11, top);

		mesh.normal(0, 0, 1);
		atlas.vertex(mesh, l, 0, THICKNESS, 11, top);
		atlas.vertex(mesh, r, 0, THICKNESS, 1, top);
		atlas.vertex(mesh, r, LENGTH, THICKNESS, 1, bottom);
		atlas.vertex(mesh, l, LENGTH, THICKNESS, 11, bottom);

		mesh.normal(0, 0, -1);
		atlas.vertex(mesh, r, 0, 0, 22, top);
		atlas.vertex(mesh, l, 0, 0, 12, top);
		atlas.vertex(mesh, l, LENGTH, 0, 12, bottom);
		atlas.vertex(mesh, r, LENGTH, 0, 22, bottom);

		mesh.normal(-1, 0, 0);
		atlas.vertex(mesh, l, 0, 0, 12, top);
		atlas.vertex(mesh, l, 0, THICKNESS, 11, top);
		atlas.vertex(mesh, l, LENGTH, THICKNESS, 11, bottom);
		atlas.vertex(mesh, l, LENGTH, 0, 12, bottom);

		mesh.normal(1, 0, 0);
		atlas.vertex(mesh, r, 0, THICKNESS, 1, top);
		atlas.vertex(mesh, r, 0, 0, 0, top);
		atlas.vertex(mesh, r, LENGTH, 0, 0, bottom);
		atlas.vertex(mesh, r, LENGTH, THICKNESS, 1, bottom);

		mesh.normal(0, 1, 0);
		atlas.vertex(mesh, l, LENGTH, THICKNESS, 21, top);
		atlas.vertex(mesh, r, LENGTH, THICKNESS, 11, top);
		atlas.vertex(mesh, r, LENGTH, 0, 11, v0);
		atlas.vertex(mesh, l, LENGTH, 0, 21, v0);
	}
}
