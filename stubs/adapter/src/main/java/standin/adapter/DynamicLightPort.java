/*
 * Stand-in version adapter, not a real one: DynamicLightAccess over the stand-in world (heights -64
 * to 319). The light sources are the player's held item, dropped items (entities of type item named
 * by their item id) that give light as blocks do, and blazes (burning, 10). While a sampler is
 * bound, the chunk mesh reads each face's block light through it; a dirty region builds the mesh
 * again.
 */
package standin.adapter;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.item.ItemStack;
import neutron.spi.port.DynamicLightAccess;
import standin.game.Hooks;
import standin.game.Terrain;

final class DynamicLightPort extends Port implements DynamicLightAccess {
    private Light light;
    private final Hooks faces = new Hooks() {
        @Override
        public void quad(LevelRenderer.Quad quad) {
            int[] step = LevelRenderer.SIDES[quad.side];
            quad.light = light.sample(quad.x + step[0], quad.y + step[1], quad.z + step[2], quad.light);
        }
    };

    DynamicLightPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }
    @Override public int minY() { return -64; }
    @Override public int maxY() { return 319; }

    @Override
    public void collect(Sources sources) {
        if (mc.level == null) return;
        ItemStack hand = mc.player.held();
        if (hand != null && !offer(sources, mc.player.x, mc.player.y + 1, mc.player.z, hand.id)) return;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            boolean more = entity.type.equals("blaze") ? sources.accept(entity.x, entity.y + 1, entity.z, 10)
                    : !entity.type.equals("item") || offer(sources, entity.x, entity.y, entity.z, entity.name);
            if (!more) return;
        }
    }

    private static boolean offer(Sources sources, double x, double y, double z, String item) {
        Integer luminance = Terrain.LUMINANCE.get(item.equals("minecraft:lava_bucket") ? "minecraft:lava" : item);
        return luminance == null || sources.accept(x, y, z, luminance);
    }

    @Override
    public void bind(Light read) {
        mc.hooks.remove(faces);
        light = read;
        if (read != null) mc.hooks.add(faces);
        mc.levelRenderer.dirty = true;
        say(read == null ? "sampler unbound" : "sampler bound");
    }

    @Override
    public void dirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        mc.levelRenderer.dirty = true;
        say("rebuild " + minX + " " + minY + " " + minZ + " to " + maxX + " " + maxY + " " + maxZ);
    }
}
