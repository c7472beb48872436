/*
 * Stand-in version adapter, not a real one: texture animations. The stand-in's animated block
 * sprites and item textures (compass, clock) each keep a frame counter that advances every tick,
 * except paused sprites, and, while items animate only when visible, item textures that were not
 * in the frame just drawn (the held item is the one shown in first person).
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.ItemAnimationAccess;
import standin.game.Hooks;

final class AtlasAnimationPort extends Port implements AtlasAnimationAccess, ItemAnimationAccess, Hooks {
    private final Map<String, Integer> frames = new TreeMap<>();
    private Set<String> paused = Set.of();
    private boolean visibleOnly;
    private String shown;

    AtlasAnimationPort(StandInAdapter adapter) {
        super(adapter);
        for (String sprite : new String[] {"minecraft:block/water_still", "minecraft:block/water_flow",
                "minecraft:block/lava_still", "minecraft:block/lava_flow", "minecraft:block/fire_0",
                "minecraft:block/fire_1", "minecraft:block/nether_portal", "minecraft:item/compass",
                "minecraft:item/clock"}) {
            frames.put(sprite, 0);
        }
        listen(true);
    }

    @Override
    public void pauseSprites(Set<String> atlasPaths) {
        paused = Set.copyOf(atlasPaths);
        say("paused sprites " + new TreeSet<>(paused));
    }

    @Override
    public void pauseItems(boolean visible, boolean afterFrame) {
        visibleOnly = visible && afterFrame;
        say(visibleOnly ? "item textures animate only when seen in the last frame" : "item textures always animate");
    }

    @Override
    public void world(BufferedImage frame, float partialTicks) {
        ItemStack held = mc.player == null ? null : mc.player.held();
        shown = held == null ? null : held.id.replace("minecraft:", "minecraft:item/");
    }

    @Override
    public void tick() {
        for (Map.Entry<String, Integer> sprite : frames.entrySet()) {
            String id = sprite.getKey();
            boolean item = id.startsWith("minecraft:item/");
            if (paused.contains(id) || item && visibleOnly && !id.equals(shown)) continue;
            sprite.setValue(sprite.getValue() + 1);
        }
        shown = null;
    }
}
