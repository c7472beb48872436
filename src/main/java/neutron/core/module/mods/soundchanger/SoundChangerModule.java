/*
 * Gives each sound group a volume setting and a mute toggle, and rescales every sound that the
 * host passes to soundVolume. Each sound whose volume actually changes is recorded under its sound
 * manager in weak maps, so entries vanish once the game drops those objects. When the module is
 * disabled, the recorded sounds are handed back to VolumeAccess so it can restore their volumes,
 * and the record is then emptied.
 */
package neutron.core.module.mods.soundchanger;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import neutron.core.features.soundchanger.SoundGain;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class SoundChangerModule extends Module {
    /**
     * Bridge to the game's sound objects: it names a sound's event, reads a category's volume and
     * restores the volumes of recorded sounds.
     */
    public interface VolumeAccess {
        String soundEvent(Object sound);

        float categoryVolume(Object soundManager, Object category);

        void restoreVolumes(Object soundManager, Map<Object, Object> sounds);
    }

    private static final class SoundSettings {
        final NumberSetting volume;
        final BoolSetting mute;

        SoundSettings(NumberSetting volume, BoolSetting mute) {
            this.volume = volume;
            this.mute = mute;
        }
    }

    private final VolumeAccess access;
    private final Map<SoundGroup, SoundSettings> soundSettings = new EnumMap<>(SoundGroup.class);
    /**
     * Maps each sound manager to its changed sounds and their categories; both levels are weak
     * maps, so dead managers or sounds drop out by themselves.
     */
    private final Map<Object, Map<Object, Object>> changedSounds = new WeakHashMap<>();

    public SoundChangerModule(GameAccess game, VolumeAccess access) {
        super(game, "Sound Changer", "Adjust or mute individual game sounds.", Category.MISC);
        this.access = access;
        for (SoundGroup group : SoundGroup.values()) {
            NumberSetting volume = register(new NumberSetting(group.label + " Volume", 0, 2, 0.05, 1));
            BoolSetting mute = register(new BoolSetting("Mute " + group.label, false));
            soundSettings.put(group, new SoundSettings(volume, mute));
        }
    }

    public float soundVolume(float volume, Object soundManager, Object sound, Object category) {
        // A silent or non-positive volume, or a disabled module, passes through untouched, and
        // nothing is recorded.
        if (!isEnabled() || volume <= 0) return volume;
        SoundSettings settings = soundSettings.get(SoundGroup.forEvent(access.soundEvent(sound)));
        // A sound whose group has no settings entry keeps its volume.
        if (settings == null) return volume;

        // Mute forces a multiplier of 0 whatever the volume slider says.
        float multiplier = settings.mute.isOn() ? 0 : settings.volume.getFloat();
        float adjusted = SoundGain.apply(volume, multiplier, () -> access.categoryVolume(soundManager, category));
        // Only real changes are recorded, so a group left at 1 adds nothing to restore on disable.
        if (adjusted != volume) {
            changedSounds.computeIfAbsent(soundManager, ignored -> new WeakHashMap<>()).put(sound, category);
        }
        return adjusted;
    }

    @Override
    protected void onDisable() {
        try {
            changedSounds.forEach(access::restoreVolumes);
        } finally {
            // The record is cleared even if a restore throws, so a later disable never replays
            // stale sounds.
            changedSounds.clear();
        }
    }

}
