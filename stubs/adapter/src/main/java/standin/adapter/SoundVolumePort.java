/*
 * Stand-in version adapter, not a real one: the sound engine's per-sound volume. The map the core
 * publishes scales each sound the game plays by its id (console "sound ID").
 */
package standin.adapter;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.spi.port.SoundVolumeAccess;
import standin.game.Hooks;

final class SoundVolumePort extends Port implements SoundVolumeAccess, Hooks {
    private Map<String, Float> volumes = Map.of();

    SoundVolumePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void volumes(Map<String, Float> volumes) {
        this.volumes = new LinkedHashMap<>(volumes);
        listen(!volumes.isEmpty());
        say("volumes " + volumes);
    }

    @Override
    public float sound(String id, float volume) {
        return volume * volumes.getOrDefault(id, 1f);
    }
}
