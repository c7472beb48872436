/*
 * Stand-in version adapter, not a real one: the terrain a minimap samples. The chunks within the
 * render distance (8) of the player's are loaded, each one object until a block is placed.
 * Each column is sampled at its top block of the world's terrain, with the colour the game's maps
 * give that block (grey for blocks the table does not name).
 */
package standin.adapter;

import java.util.HashMap;
import java.util.Map;

import neutron.spi.port.MinimapSurface;
import neutron.spi.port.MinimapTerrainSurface;
import standin.game.Terrain;

final class MinimapPort extends Port implements MinimapTerrainSurface, MinimapSurface {
    private static final Map<String, Integer> MAP_COLORS = Map.of("minecraft:grass_block", 0x7FB238,
            "minecraft:dirt", 0x976D4D, "minecraft:stone", 0x707070, "minecraft:water", 0x4040FF,
            "minecraft:sand", 0xF7E9A3, "minecraft:snow_block", 0xFFFFFF, "minecraft:oak_planks", 0x8F7748);
    private final Map<Long, Object> chunks = new HashMap<>();
    private Object chunksOf;
    private int changes;
    private int sampled;

    MinimapPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public long dayTime() { return mc.level == null ? 0 : mc.level.dayTime; }

    @Override
    public Object loadedChunk(int cx, int cz) {
        if (mc.level != chunksOf || mc.level != null && mc.level.terrain.changes != changes) {
            chunks.clear();
            chunksOf = mc.level;
            changes = mc.level == null ? 0 : mc.level.terrain.changes;
        }
        if (mc.player == null || Math.max(Math.abs(cx - ((int) Math.floor(mc.player.x) >> 4)),
                Math.abs(cz - ((int) Math.floor(mc.player.z) >> 4))) > DebugWorldPort.RENDER_DISTANCE) return null;
        return chunks.computeIfAbsent((long) cx << 32 | cz & 0xFFFFFFFFL, key -> new Object());
    }

    @Override
    public void sampleTerrain(Object chunk, int cx, int cz, int[] heights, int[] colorRgb) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int y = top(cx * 16 + x, cz * 16 + z);
                heights[z * 16 + x] = y;
                colorRgb[z * 16 + x] = color(cx * 16 + x, y, cz * 16 + z);
            }
        }
        sampled++;
    }

    @Override
    public int surfaceColor(int x, int z) {
        return color(x, top(x, z), z);
    }

    private int color(int x, int y, int z) {
        return y < Terrain.MIN_Y ? 0 : 0xFF000000 | MAP_COLORS.getOrDefault(mc.level.terrain.block(x, y, z), 0x707070);
    }

    /** The height of the column's top block, below the world's bottom when it has none. */
    private int top(int x, int z) {
        int y = Terrain.MIN_Y + Terrain.HEIGHT - 1;
        while (y >= Terrain.MIN_Y && mc.level.terrain.air(x, y, z)) y--;
        return y;
    }
}
