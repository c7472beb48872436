/*
 * Stand-in version adapter, not a real one: debug queries on the stand-in world, which is flat: solid
 * below y 64 (grass on top at 63) down to its lowest y, air above. Every chunk counts as loaded (the
 * world is its own chunk handle); there is no block light and the sky light is 15 above the ground.
 */
package standin.adapter;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.core.portable.features.render.DebugWorldAccess;

final class DebugWorldPort extends Port implements DebugWorldAccess {
    /** The first air block above the flat ground. */
    static final int GROUND = 64;

    DebugWorldPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public int minY(Object world) { return ((ClientLevel) world).minY; }

    @Override public int height(Object world) { return ((ClientLevel) world).height; }

    @Override public Object loadedChunk(Object world, int chunkX, int chunkZ) { return world; }

    @Override public boolean air(Object world, int x, int y, int z) { return y >= GROUND; }

    @Override public boolean spawnFloor(Object world, int x, int y, int z) { return y == GROUND - 1; }

    @Override public int light(Object world, int x, int y, int z, boolean sky) { return sky && y >= GROUND ? 15 : 0; }
}
