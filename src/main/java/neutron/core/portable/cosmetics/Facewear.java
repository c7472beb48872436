/*
 * Builds face cosmetics from boxes. It draws dyed shapes in the outfit colour, plus fixed rubber
 * and lens colours, on top of a strap that wraps the head.
 */
package neutron.core.portable.cosmetics;

/** Face cosmetics: goggles and mask, each with a rubber strap around the head. */
final class Facewear {
	private Facewear() {}

	private static final int RUBBER = 0x29323a;

	static void draw(MeshBuilder m, String id, CosmeticPose p) {
		// Any id other than "goggles" or "mask" adds no geometry, so the finished mesh is empty.
		if ("goggles".equals(id)) goggles(m, p.outfit.color);
		else if ("mask".equals(id)) mask(m, p.outfit.color);
	}

	private static void goggles(MeshBuilder m, int dye) {
		strap(m, -4.5F, 1.1F);
		Mesh.box(m, -0.8F, -4.35F, -4.95F, 1.6F, 0.65F, 0.5F, RUBBER);
		// Runs twice, with side -1 and then 1, mirroring each lens and side clip to x -2.2 and
		// 2.2.
		for (int side = -1; side <= 1; side += 2) {
			float x = side * 2.2F;
			Mesh.box(m, side * 4.1F - 0.4F, -4.55F, -4.85F, 0.8F, 1.2F, 0.5F, RUBBER);
			// The lens layers sit at z -5.1, -5.29, -5.34 and -5.38. Each one starts further
			// forward than the last, so the later, smaller boxes poke out in front.
			Mesh.box(m, x - 1.85F, -5.3F, -5.1F, 3.7F, 2.7F, 0.85F, dye);
			Mesh.box(m, x - 1.4F, -4.9F, -5.29F, 2.8F, 1.9F, 0.25F, 0x244552);
			Mesh.box(m, x - 1.15F, -4.68F, -5.34F, 2.3F, 0.42F, 0.1F, 0x6bbbc1);
			Mesh.box(m, x - 1.15F, -4.68F, -5.38F, 0.55F, 0.42F, 0.08F, 0xc9f1ed);
		}
	}

	private static void mask(MeshBuilder m, int dye) {
		// The mask strap sits at y -2.4 with a height of 0.65, lower and thinner than the goggle
		// strap at -4.5 with a height of 1.1.
		strap(m, -2.4F, 0.65F);
		Mesh.box(m, -4.25F, -2.65F, -4.75F, 8.5F, 1.35F, 0.55F, dye);
		Mesh.box(m, -3.5F, -1.3F, -4.75F, 7, 0.9F, 0.55F, dye);
		Mesh.box(m, -2.4F, -0.4F, -4.75F, 4.8F, 0.6F, 0.55F, dye);
		Mesh.box(m, -1.3F, -2.95F, -5.05F, 2.6F, 2.55F, 0.65F, dye);
		for (int side = -1; side <= 1; side += 2) {
			float x = side * 2.3F;
			Mesh.box(m, x - 0.65F, -2.05F, -4.87F, 1.3F, 0.28F, 0.2F, RUBBER);
			Mesh.box(m, x - 0.45F, -1.45F, -4.87F, 0.9F, 0.28F, 0.2F, RUBBER);
		}
	}

	/** Left, right and rear bands of the strap. */
	private static void strap(MeshBuilder m, float y, float height) {
		Mesh.box(m, -4.6F, y, -4.55F, 0.35F, height, 9.1F, RUBBER);
		Mesh.box(m, 4.25F, y, -4.55F, 0.35F, height, 9.1F, RUBBER);
		Mesh.box(m, -4.6F, y, 4.55F, 9.2F, height, 0.15F, RUBBER);
	}
}
