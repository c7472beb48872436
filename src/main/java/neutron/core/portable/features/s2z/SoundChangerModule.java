/*
 * Portable variant of the sound changer that pushes per-sound volume multipliers to a
 * SoundVolumeAccess port instead of adjusting each sound as it plays. Sound event paths are
 * grouped; each group owns a volume setting and a mute toggle. Enabling fetches the port and
 * publishes a map from namespaced event id to gain. Later configuration changes republish while
 * the port is held. Disabling sends an empty map and drops the port. Detaching does the same.
 */
package neutron.core.portable.features.s2z;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.spi.VersionAdapter;
import neutron.spi.port.SoundVolumeAccess;

final class SoundChangerModule extends Feature {
    /**
     * Each constant holds a display label and sound event paths without their namespace; publish
     * prefixes every path with "minecraft:". If a path sits in two groups, the later group's gain
     * overwrites the earlier one in the published map.
     */
    private enum Group {
        RAIN("Rain", "weather.rain", "weather.rain.above"),
        THUNDER("Thunder", "entity.lightning_bolt.thunder"),
        EXPLOSIONS("Explosions", "entity.generic.explode"),
        HURT("Player Hurt", "entity.player.hurt", "entity.player.hurt_drown", "entity.player.hurt_freeze",
                "entity.player.hurt_on_fire", "entity.player.hurt_sweet_berry_bush", "entity.player.big_fall",
                "entity.player.small_fall"),
        HIT("Arrow Hit", "entity.arrow.hit", "entity.arrow.hit_player"),
        BOW("Bow", "entity.arrow.shoot"),
        EATING("Eating", "entity.generic.eat", "entity.player.burp"),
        VILLAGERS("Villagers", "entity.villager.ambient", "entity.villager.trade", "entity.villager.yes",
                "entity.villager.no", "entity.villager.hurt", "entity.villager.death"),
        MOBS("Mob Ambience", "entity.bat.ambient", "entity.bat.loop", "entity.bat.takeoff", "entity.blaze.ambient",
                "entity.cat.ambient", "entity.cat.purr", "entity.cat.purreow", "entity.chicken.ambient",
                "entity.cow.ambient", "entity.ender_dragon.ambient", "entity.ender_dragon.flap",
                "entity.enderman.ambient", "entity.ghast.ambient", "entity.guardian.ambient",
                "entity.elder_guardian.ambient", "entity.guardian.ambient_land", "entity.horse.breathe",
                "entity.horse.ambient", "entity.donkey.ambient", "entity.skeleton_horse.ambient",
                "entity.zombie_horse.ambient", "entity.pig.ambient", "entity.rabbit.ambient", "entity.sheep.ambient",
                "entity.silverfish.ambient", "entity.skeleton.ambient", "entity.spider.ambient",
                "entity.wither.ambient", "entity.wolf.ambient", "entity.wolf.pant", "entity.wolf.whine",
                "entity.zombie.ambient", "entity.zombified_piglin.ambient", "entity.baby_cat.ambient",
                "entity.baby_cat.purr", "entity.baby_cat.purreow", "entity.baby_cat.stray_ambient",
                "entity.baby_chicken.ambient", "entity.baby_pig.ambient", "entity.baby_wolf.ambient",
                "entity.baby_wolf.pant", "entity.baby_wolf.whine", "entity.cat.stray_ambient",
                "entity.cat_royal.ambient", "entity.cat_royal.purr", "entity.cat_royal.purreow",
                "entity.cat_royal.stray_ambient", "entity.chicken_picky.ambient", "entity.cow_moody.ambient",
                "entity.pig_big.ambient", "entity.pig_mini.ambient", "entity.wolf_angry.ambient",
                "entity.wolf_angry.pant", "entity.wolf_angry.whine", "entity.wolf_big.ambient", "entity.wolf_big.pant",
                "entity.wolf_big.whine", "entity.wolf_cute.ambient", "entity.wolf_cute.pant", "entity.wolf_cute.whine",
                "entity.wolf_grumpy.ambient", "entity.wolf_grumpy.pant", "entity.wolf_grumpy.whine",
                "entity.wolf_puglin.ambient", "entity.wolf_puglin.pant", "entity.wolf_puglin.whine",
                "entity.wolf_sad.ambient", "entity.wolf_sad.pant", "entity.wolf_sad.whine");

        final String label;
        final String[] paths;

        Group(String label, String... paths) {
            this.label = label;
            this.paths = paths;
        }
    }

    /**
     * Both arrays are indexed by Group ordinal and filled in the constructor, one slot per
     * constant.
     */
    private final NumberSetting[] volumes = new NumberSetting[Group.values().length];
    private final BoolSetting[] mutes = new BoolSetting[Group.values().length];

    /**
     * Holds the port only between enable and disable; null means nothing is published.
     */
    private SoundVolumeAccess active;

    SoundChangerModule(VersionAdapter adapter) {
        super(adapter, "Sound Changer", SoundVolumeAccess.class);
        for (Group g : Group.values()) {
            volumes[g.ordinal()] = register(new NumberSetting(g.label + " Volume", 0, 2, 0.05, 1));
            mutes[g.ordinal()] = register(new BoolSetting("Mute " + g.label, false));
        }
    }

    @Override
    public void configure(Map<String, Object> settings) {
        super.configure(settings);
        // Republishing here lets setting changes reach the port at once; while disabled, publish
        // returns early.
        publish();
    }

    @Override
    public void enable() {
        // If the port lookup yields null, publish does nothing, and neither will later configure
        // calls.
        active = port(SoundVolumeAccess.class);
        publish();
    }

    private void publish() {
        if (active == null) return;
        // A LinkedHashMap keeps the keys in group declaration order and path order.
        Map<String, Float> multipliers = new LinkedHashMap<>();
        for (Group g : Group.values()) {
            int i = g.ordinal();
            float gain = mutes[i].isOn() ? 0 : volumes[i].getFloat();
            // Groups at gain 1 are left out, so the map lists only altered sounds; with every
            // group at 1 an empty map is sent.
            if (gain == 1) continue;
            for (String path : g.paths) {
                // Example: EXPLOSIONS at 0.5 adds "minecraft:entity.generic.explode" → 0.5; muting
                // RAIN adds both rain paths → 0.
                multipliers.put("minecraft:" + path, gain);
            }
        }
        // The complete map is rebuilt and sent on every call, not just the groups that changed.
        active.volumes(multipliers);
    }

    @Override
    public void disable() {
        // The empty map is sent before the port is dropped, while it is still reachable.
        if (active != null) active.volumes(Collections.emptyMap());
        active = null;
    }

    @Override
    public void detach() {
        // Detaching runs the same teardown as disabling, so the port gets an empty map before the
        // feature lets go of it.
        disable();
    }
}
