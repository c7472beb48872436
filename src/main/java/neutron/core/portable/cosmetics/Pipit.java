/*
 * Draws a small songbird from coloured boxes, facing -z with its feet at y = 0. It hops while the
 * wearer walks, flaps its wings faster when moving, and tilts its head from pose.seconds. All
 * transforms stay inside push/pop pairs, so the caller's matrix is left as it was.
 */
package neutron.core.portable.cosmetics;

/** A small bird that perches beside the wearer. */
final class Pipit {
	private static final int PLUMAGE = 0x8B6B4A, BREAST = 0xE8D2A6, CROWN = 0x6E5236,
			BEAK = 0xE0A030, EYE = 0x151515, FEET = 0xC98A3A;

	private Pipit() {}

	static void draw(MeshBuilder mesh, CosmeticPose pose) {
		mesh.textured(false);
		float walk = Math.min(1, Math.abs(pose.motion.stride) + Math.abs(pose.motion.forward));
		float hop = walk * 0.45f * Math.abs((float) Math.sin(pose.seconds * 7));
		float flap = (float) Math.sin(pose.seconds * (walk > 0 ? 18 : 3)) * (walk > 0 ? 35 : 6);

		mesh.push();
		mesh.translate(0, -hop, 0);
		Mesh.box(mesh, -0.45f, -0.5f, -0.1f, 0.15f, 0.5f, 0.15f, FEET);
		Mesh.box(mesh, 0.3f, -0.5f, -0.1f, 0.15f, 0.5f, 0.15f, FEET);
		Mesh.box(mesh, -0.9f, -2.1f, -1.1f, 1.8f, 1.6f, 2.2f, PLUMAGE);
		Mesh.box(mesh, -0.75f, -1.8f, -1.2f, 1.5f, 1.2f, 0.2f, BREAST);
		Mesh.box(mesh, -0.5f, -1.9f, 1.1f, 1.0f, 0.3f, 1.3f, CROWN);

		for (int side = -1; side <= 1; side += 2) {
			mesh.push();
			mesh.translate(side * 0.9f, -2.0f, 0);
			// Rolling by side·flap lifts both wings away from the body together.
			mesh.rotate(-side * flap, 0, 0, 1);
			Mesh.box(mesh, side > 0 ? 0 : -0.2f, 0, -0.9f, 0.2f, 1.2f, 1.9f, CROWN);
			mesh.pop();
		}

		mesh.push();
		mesh.translate(0, -2.0f, -0.7f);
		mesh.rotate(12 * (float) Math.sin(pose.seconds * 1.7), 0, 0, 1);
		Mesh.box(mesh, -0.7f, -1.3f, -0.7f, 1.4f, 1.3f, 1.3f, PLUMAGE);
		Mesh.box(mesh, -0.6f, -1.4f, -0.5f, 1.2f, 0.15f, 0.9f, CROWN);
		Mesh.box(mesh, -0.15f, -0.8f, -1.2f, 0.3f, 0.25f, 0.5f, BEAK);
		Mesh.box(mesh, -0.72f, -0.95f, -0.5f, 1.44f, 0.2f, 0.2f, EYE);
		mesh.pop();
		mesh.pop();
	}
}
