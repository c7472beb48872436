/*
 * Builds bandana meshes around the head. Woven designs hand their already-coloured vertices
 * straight to the builder. Every other id gets a textured wrap made of four rotated sides, then an
 * untextured knot box and two angled ties.
 */
package neutron.core.portable.cosmetics;

/** Bandana meshes wrapped around the head, with a front knot and two ties. Ids known to
 * {@link WovenBandana} are drawn by it instead. */
final class Bandanas {
	private Bandanas() {}

	/** Outer wrap radius. */
	private static final float OUTER = 4.56F;
	/** Inner wrap radius. */
	private static final float INNER = 3.98F;
	private static final float TOP = -7.25F;

	/**
	 * The woven branch returns before push, so it never touches the transform stack. The textured
	 * branch wraps all of its transforms in push and pop so its rotations and translation do not
	 * leak to the caller.
	 */
	static void draw(MeshBuilder m, String id, CosmeticPose p) {
		var woven = WovenBandana.forId(id);
		if (woven != null) {
			m.textured(false);
			woven.draw(p.outfit.color, (x, y, z, nx, ny, nz, r, g, b) -> {
				m.color(r, g, b);
				m.normal(nx, ny, nz);
				m.vertex(x, y, z);
			});
			return;
		}
		boolean chevron = "chevron".equals(id);
		m.push();
		m.textured(true);
		// Unpacks the outfit colour into 0..1 channels; for example 0xFF8000 gives 1, about 0.502,
		// and 0.
		m.color((p.outfit.color >>> 16 & 255) / 255F, (p.outfit.color >>> 8 & 255) / 255F, (p.outfit.color & 255) / 255F);
		float lower = chevron ? -5.55F : -4.95F;
		for (int side = 0; side < 4; side++) {
			// On a chevron, only side 0 raises the middle of its lower edge by 1.05, to -4.5,
			// which gives that side a pointed hem. All other sides keep a straight lower edge.
			float middle = chevron && side == 0 ? lower + 1.05F : lower;
			panel(m, -1, 0, lower, middle);
			panel(m, 0, 1, middle, lower);
			// Four turns of 90 degrees about Y bring the loop back to its starting orientation,
			// having covered the whole head.
			m.rotate(90, 0, 1, 0);
		}
		m.textured(false);
		m.translate(chevron ? 3 : 0, -5.7F, OUTER);
		Mesh.box(m, -0.8F, -0.7F, -0.12F, 1.6F, 1.35F, 1, p.outfit.color);
		tie(m, -25, chevron ? 2.1F : 3.9F, p.outfit.color);
		tie(m, 33, chevron ? 1.7F : 3.1F, p.outfit.color);
		m.pop();
	}

	private static void tie(MeshBuilder m, float angle, float length, int color) {
		m.push();
		m.rotate(angle, 0, 0, 1);
		Mesh.box(m, -0.45F, 0.1F, 0.15F, 0.9F, length, 0.48F, color);
		m.pop();
	}

	/**
	 * Emits three four-vertex quads: the outer face, the top rim that joins INNER to OUTER, and
	 * the lower rim. The lower rim follows the possibly sloped bottom edge.
	 */
	private static void panel(MeshBuilder m, float x0, float x1, float bottom0, float bottom1) {
		m.normal(0, 0, -1);
		v(m, x0, TOP, OUTER, 0);
		v(m, x0, bottom0, OUTER, 1);
		v(m, x1, bottom1, OUTER, 1);
		v(m, x1, TOP, OUTER, 0);
		m.normal(0, -1, 0);
		v(m, x0, TOP, INNER, 0.0625F);
		v(m, x0, TOP, OUTER, 0.0625F);
		v(m, x1, TOP, OUTER, 0.0625F);
		v(m, x1, TOP, INNER, 0.0625F);
		m.normal(0, 1, 0);
		v(m, x0, bottom0, OUTER, 0.9375F);
		v(m, x0, bottom0, INNER, 0.9375F);
		v(m, x1, bottom1, INNER, 0.9375F);
		v(m, x1, bottom1, OUTER, 0.9375F);
	}

	/**
	 * Maps sx from -1..1 onto u 0..1. It places the vertex at x = sx * sz and z = -sz, so sx -1
	 * with OUTER gives x -4.56 at z -4.56.
	 */
	private static void v(MeshBuilder m, float sx, float y, float sz, float v) {
		m.uv((sx + 1) * 0.5F, v);
		m.vertex(sx * sz, y, -sz);
	}
}
