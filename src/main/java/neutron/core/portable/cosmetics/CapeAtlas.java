/*
 * Converts an integer u pixel column into a normalised u coordinate for one of two cape sheet
 * widths.
 */
package neutron.core.portable.cosmetics;

/** UV lookup for the vanilla cape texture layout or the compact sheet. */
enum CapeAtlas {
	VANILLA(64, 32),
	COMPACT(22, 23);

	final int width;
	final int height;

	CapeAtlas(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Only u is divided by the width; for example, u 22 on COMPACT gives 1.0. The v value is
	 * passed through unchanged, so callers supply it already normalised.
	 */
	void vertex(MeshBuilder m, float x, float y, float z, int u, float v) {
		m.uv(u / (float) width, v);
		m.vertex(x, y, z);
	}
}
