/*
 * Shared shape helpers for the cosmetic drawers. box emits an axis-aligned box as six coloured
 * quads with face normals, using the builder's current transform and textured flag.
 */
package neutron.core.portable.cosmetics;

/** Geometry helpers on a MeshBuilder. */
final class Mesh {
	/**
	 * Corner indices for the six faces: bit 0 selects +x, bit 1 +y and bit 2 +z. Each face runs so
	 * that the cross product of its first two edges is its normal in NORMALS.
	 */
	static final int[][] FACES = {
		{0, 2, 3, 1}, {5, 7, 6, 4}, {4, 6, 2, 0},
		{1, 3, 7, 5}, {4, 0, 1, 5}, {2, 6, 7, 3}
	};
	static final int[][] NORMALS = {
		{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}
	};

	private Mesh() {}

	/** A box from (x, y, z) spanning w, h and d in packed 0xRRGGBB. */
	static void box(MeshBuilder m, float x, float y, float z, float w, float h, float d, int rgb) {
		m.color((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F);
		for (int face = 0; face < FACES.length; face++) {
			m.normal(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2]);
			for (int corner : FACES[face]) {
				m.vertex(x + (corner & 1) * w, y + (corner >> 1 & 1) * h, z + (corner >> 2 & 1) * d);
			}
		}
	}
}
