/*
 * Caches 16 by 16 colour and height samples of loaded chunks in a 32 by 32 ring buffer indexed by
 * chunk coordinates modulo 32. It samples at most three chunks per update, which spreads the cost
 * over many calls. update resets on a world change and walks square rings outward from the centre
 * chunk within the rotated view's bounds. It evicts tiles whose chunk object or coordinates no
 * longer match, resamples tiles older than REFRESH_TICKS updates and drops tiles outside the
 * bounds. color reads a block's colour and shades it from its neighbours' heights.
 */
package neutron.core.portable.features.g2m2;

import java.util.Arrays;

import neutron.core.features.minimap.MinimapView;
import neutron.core.portable.minimap.MinimapShading;
import neutron.spi.port.MinimapSurface;
import neutron.spi.port.MinimapTerrainSurface;

/** Amortized cache of sampled chunk terrain around the view. */
final class MinimapTiles {
    private static final int SIDE = 32;
    /**
     * Counted in update calls, not game ticks.
     */
    private static final int REFRESH_TICKS = 256;
    private final Tile[] tiles = new Tile[SIDE * SIDE];
    private Object world;
    private long tick;

    void clear() {
        Arrays.fill(tiles, null);
        world = null;
    }

    boolean update(MinimapSurface minecraft, Object currentWorld, double x, double z, MinimapView view) {
        // Worlds are compared by identity.
        boolean changed = world != currentWorld;
        if (changed) {
            clear();
            world = currentWorld;
        }
        tick++;
        // Half-size in blocks of the rotated view's bounding box. Example: width 100, height 60,
        // no rotation and zoom 2 give extentX 25 and extentZ 15.
        double extentX = (Math.abs(view.cos) * view.width + Math.abs(view.sin) * view.height)
                / (2.0 * view.zoom);
        double extentZ = (Math.abs(view.sin) * view.width + Math.abs(view.cos) * view.height)
                / (2.0 * view.zoom);
        int minX = chunk(x - extentX), maxX = chunk(x + extentX);
        int minZ = chunk(z - extentZ), maxZ = chunk(z + extentZ);
        int cx = chunk(x), cz = chunk(z);
        // Chebyshev distance in chunks to the farthest edge of the bounds, so the rings reach
        // every chunk in them.
        int radius = Math.max(Math.max(cx - minX, maxX - cx), Math.max(cz - minZ, maxZ - cz));
        // At most three chunks are sampled per update, nearest rings first.
        int samples = 3;
        for (int ring = 0; ring <= radius; ring++) {
            for (int tileZ = Math.max(minZ, cz - ring); tileZ <= Math.min(maxZ, cz + ring); tileZ++)
                for (int tileX = Math.max(minX, cx - ring); tileX <= Math.min(maxX, cx + ring); tileX++) {
                    // The loops span this ring's square clipped to the bounds; only cells exactly
                    // on its border are handled, so each chunk is visited once.
                    if (Math.max(Math.abs(tileX - cx), Math.abs(tileZ - cz)) != ring) continue;
                    int slot = slot(tileX, tileZ);
                    Object chunk = minecraft.loadedChunk(tileX, tileZ);
                    Tile tile = tiles[slot];
                    // Chunks 32 apart share a slot, and a reloaded chunk is a different object, so
                    // either mismatch evicts the tile.
                    if (tile != null && (tile.chunk != chunk || tile.x != tileX || tile.z != tileZ)) {
                        tiles[slot] = tile = null;
                        changed = true;
                    }
                    // Eviction above still runs once the sample budget is spent; only new sampling
                    // stops.
                    if (chunk == null || samples == 0
                            || tile != null && tick - tile.sampled < REFRESH_TICKS) continue;
                    if (tile == null) tile = new Tile(tileX, tileZ, chunk);
                    if (minecraft instanceof MinimapTerrainSurface terrain)
                        terrain.sampleTerrain(chunk, tileX, tileZ, tile.heights, tile.colors);
                    else {
                        minecraft.sampleChunk(chunk, tileX, tileZ, tile.colors);
                        // Integer.MIN_VALUE marks an unknown height, which turns shading off for
                        // that block.
                        Arrays.fill(tile.heights, Integer.MIN_VALUE);
                    }
                    tile.sampled = tick;
                    tiles[slot] = tile;
                    samples--;
                    changed = true;
                }
        }
        for (int i = 0; i < tiles.length; i++) {
            Tile tile = tiles[i];
            // Tiles outside the current bounds are dropped here without setting changed.
            if (tile != null && (tile.x < minX || tile.x > maxX || tile.z < minZ || tile.z > maxZ))
                tiles[i] = null;
        }
        return changed;
    }

    int color(int blockX, int blockZ) {
        Tile tile = tiles[slot(blockX >> 4, blockZ >> 4)];
        if (tile == null || tile.x != (blockX >> 4) || tile.z != (blockZ >> 4)) return 0;
        // The local index is z-major, with 16 cells per z row.
        int index = (blockZ & 15) * 16 + (blockX & 15);
        int rgb = tile.colors[index], y = tile.heights[index];
        if (rgb >>> 24 == 0 || y == Integer.MIN_VALUE) return rgb;
        // Shading compares against the west and north neighbours, which fall back to this block's
        // own height when unsampled and so read as flat.
        return MinimapShading.shade(rgb, y, height(blockX - 1, blockZ, y),
                height(blockX, blockZ - 1, y));
    }

    private int height(int blockX, int blockZ, int fallback) {
        Tile tile = tiles[slot(blockX >> 4, blockZ >> 4)];
        if (tile == null || tile.x != (blockX >> 4) || tile.z != (blockZ >> 4)) return fallback;
        int y = tile.heights[(blockZ & 15) * 16 + (blockX & 15)];
        return y == Integer.MIN_VALUE ? fallback : y;
    }

    /**
     * Example: block -1.5 floors to -2 and shifts to chunk -1, since >> rounds toward negative
     * infinity.
     */
    private static int chunk(double block) { return (int) Math.floor(block) >> 4; }
    private static int slot(int x, int z) { return (z & 31) * SIDE + (x & 31); }

    private static final class Tile {
        final int x, z; final Object chunk; final int[] colors = new int[256], heights = new int[256];
        long sampled;
        Tile(int x, int z, Object chunk) { this.x = x; this.z = z; this.chunk = chunk; }
    }
}
