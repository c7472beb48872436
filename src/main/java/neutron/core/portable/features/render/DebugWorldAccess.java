/*
 * Queries that debug overlays make on the opaque object returned by world(), which every other
 * method takes back.
 */
package neutron.core.portable.features.render;

public interface DebugWorldAccess {
	Object world();

	int minY(Object world);

	int height(Object world);

	Object loadedChunk(Object world, int chunkX, int chunkZ);

	boolean air(Object world, int x, int y, int z);

	boolean spawnFloor(Object world, int x, int y, int z);

	int light(Object world, int x, int y, int z, boolean sky);
}
