/*
 * Stand-in version adapter, not a real one: the terrain a minimap samples. The chunks within 8 of
 * the player's are loaded, each one object for as long as the world lasts. The stand-in world is
 * flat, grass on top at y 63, so each column's top block is grass at 63; it is sampled with the
 * colour the game's maps give the block.
 */
package standin.adapter;

import java.util.HashMap;
import java.util.Map;

import neutron.spi.port.MinimapSurface;
import neutron.spi.port.MinimapTerrainSurface;

final class MinimapPort extends Port implements MinimapTerrainSurface, MinimapSurface {
    private static final int LOADED = 8, TOP = 63;
    private static final Map<String, Integer> MAP_COLORS = Map.of("minecraft:grass_block", 0x7FB238,
            "minecraft:dirt", 0x976D4D, "minecraft:stone", 0x707070, "minecraft:water", 0x4040FF,
            "minecraft:sand", 0xF7E9A3, "minecraft:snow_block", 0xFFFFFF);
    private final Map<Long, Object> chunks = new HashMap<>();
    private Object chunksOf;
    private int sampled;

    MinimapPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public long dayTime() { return mc.level == null ? 0 : mc.level.dayTime; }

    @Override
    public Object loadedChunk(int cx, int cz) {
        if (mc.level != chunksOf) {
            chunks.clear();
            chunksOf = mc.level;
        }
        if (mc.player == null || Math.max(Math.abs(cx - ((int) Math.floor(mc.player.x) >> 4)),
                Math.abs(cz - ((int) Math.floor(mc.player.z) >> 4))) > LOADED) return null;
        return chunks.computeIfAbsent((long) cx << 32 | cz & 0xFFFFFFFFL, key -> new Object());
    }

    @Override
    public void sampleTerrain(Object chunk, int cx, int cz, int[] heights, int[] colorRgb) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                heights[z * 16 + x] = TOP;
                colorRgb[z * 16 + x] = surfaceColor(cx * 16 + x, cz * 16 + z);
            }
        }
        sampled++;
    }

    @Override
    public int surfaceColor(int x, int z) {
        return 0xFF000000 | MAP_COLORS.getOrDefault("minecraft:grass_block", 0x707070);
    }
}
