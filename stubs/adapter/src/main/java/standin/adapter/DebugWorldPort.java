/*
 * Stand-in version adapter, not a real one: the debug overlays' queries on the stand-in world. The
 * world handle is the joined ClientLevel; chunks within eight chunks of the player are loaded (the
 * render distance); blocks and light are the world's Terrain.
 */
package standin.adapter;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.core.portable.features.render.DebugWorldAccess;
import standin.game.Terrain;

final class DebugWorldPort extends Port implements DebugWorldAccess {
    static final int RENDER_DISTANCE = 8;

    DebugWorldPort(StandInAdapter adapter) {
        super(adapter);
    }

    private static Terrain terrain(Object world) {
        return ((ClientLevel) world).terrain;
    }

    @Override public Object world() { return mc.player == null ? null : mc.level; }
    @Override public int minY(Object world) { return Terrain.MIN_Y; }
    @Override public int height(Object world) { return Terrain.HEIGHT; }

    @Override
    public Object loadedChunk(Object world, int chunkX, int chunkZ) {
        if (world != mc.level || mc.player == null) return null;
        boolean near = Math.abs(chunkX - Math.floorDiv((int) Math.floor(mc.player.x), 16)) <= RENDER_DISTANCE
                && Math.abs(chunkZ - Math.floorDiv((int) Math.floor(mc.player.z), 16)) <= RENDER_DISTANCE;
        return near ? chunkX + "," + chunkZ : null;
    }

    @Override public boolean air(Object world, int x, int y, int z) { return terrain(world).air(x, y, z); }
    @Override public boolean spawnFloor(Object world, int x, int y, int z) { return terrain(world).solid(x, y, z); }

    @Override
    public int light(Object world, int x, int y, int z, boolean sky) {
        return sky ? terrain(world).skyLight(x, y, z) : terrain(world).blockLight(x, y, z);
    }

    @Override
    public String state() {
        return "world " + world();
    }
}
