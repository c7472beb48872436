/*
 * Texture Animations: each group setting that is off pauses the animation of its block atlas
 * sprites, and "Animate Only Visible Items" lets animated item textures advance only while they
 * were visible in the frame just drawn. Changes are pushed at once while enabled; disable resumes
 * every animation.
 */
package neutron.core.portable.features.render;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.ItemAnimationAccess;

final class AtlasAnimations extends RenderFeature {
    /** Setting name to the atlas sprites it animates. */
    private static final Map<String, String[]> GROUPS = new LinkedHashMap<>();
    static {
        GROUPS.put("Water", new String[] {"minecraft:block/water_still", "minecraft:block/water_flow"});
        GROUPS.put("Lava", new String[] {"minecraft:block/lava_still", "minecraft:block/lava_flow"});
        GROUPS.put("Fire", new String[] {"minecraft:block/fire_0", "minecraft:block/fire_1",
                "minecraft:block/soul_fire_0", "minecraft:block/soul_fire_1",
                "minecraft:block/campfire_fire", "minecraft:block/soul_campfire_fire"});
        GROUPS.put("Nether Portal", new String[] {"minecraft:block/nether_portal"});
    }

    private final AtlasAnimationAccess sprites;
    private final ItemAnimationAccess items;
    private Set<String> paused = Collections.emptySet();
    private boolean visibleItems = true;
    private boolean enabled;

    AtlasAnimations(AtlasAnimationAccess sprites, ItemAnimationAccess items) {
        super("Texture Animations", AtlasAnimationAccess.class, ItemAnimationAccess.class);
        this.sprites = sprites;
        this.items = items;
    }

    @Override
    public void configure(Map<String, Object> values) {
        Set<String> next = new LinkedHashSet<>();
        for (Map.Entry<String, String[]> group : GROUPS.entrySet()) {
            if (!flag(values, group.getKey(), true)) Collections.addAll(next, group.getValue());
        }
        paused = Collections.unmodifiableSet(next);
        visibleItems = flag(values, "Animate Only Visible Items", true);
        if (enabled) enable();
    }

    @Override
    public void enable() {
        sprites.pauseSprites(paused);
        // Visibility is judged on the frame just drawn, so the second flag follows the first.
        items.pauseItems(visibleItems, visibleItems);
        enabled = true;
    }

    @Override
    public void disable() {
        enabled = false;
        sprites.pauseSprites(Collections.emptySet());
        items.pauseItems(false, false);
    }
}
