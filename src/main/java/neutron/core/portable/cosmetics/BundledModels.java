/*
 * Loads a bandana mesh from a bundled OBJ file through a ModelAsset and replays its triangles into
 * a MeshBuilder, converting them into the builder's quad-based stream.
 */
package neutron.core.portable.cosmetics;

import java.io.IOException;

import neutron.core.cosmetics.BandanaGeometry;
import neutron.core.cosmetics.ModelAsset;
import neutron.core.cosmetics.ObjModel;

final class BundledModels {
	private final ModelAsset<BandanaGeometry> head =
			new ModelAsset<>("bandana.obj", in -> new BandanaGeometry(ObjModel.load(in)));

	void bandana(MeshBuilder m) throws IOException {
		BandanaGeometry geometry = head.get();
		// If the asset returns no geometry, nothing is drawn and no transform is applied.
		if (geometry == null) return;
		m.translate(0, -6, 0);
		// Flip Y and Z from the OBJ axes into model space.
		m.scale(1, -1, -1);
		geometry.draw((xyz, uv, n, tri) -> {
			for (int i = 0; i < tri.length; i++) {
				int vertex = tri[i];
				// Positions and normals use three floats per vertex and UVs use two, so vertex 5
				// reads xyz and n at index 15 and uv at index 10.
				int p = vertex * 3;
				int t = vertex * 2;
				m.normal(n[p], n[p + 1], n[p + 2]);
				m.uv(uv[t], uv[t + 1]);
				m.vertex(xyz[p], xyz[p + 1], xyz[p + 2]);
				// Each triangle is padded to a quad by repeating its last vertex.
				if (i % 3 == 2) m.repeatLast();
			}
		});
	}
}
