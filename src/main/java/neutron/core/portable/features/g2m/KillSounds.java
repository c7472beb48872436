/*
 * Kill Sounds: while enabled, listens for the subjects the port reports and plays the chosen
 * sound at the chosen pitch and volume for each one that is dying. disable stops listening and
 * stops the sounds this feature started.
 */
package neutron.core.portable.features.g2m;

import java.util.Map;

import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mKillSounds;

/** A sound on every kill. */
final class KillSounds extends Feature<G2mKillSounds> {
    /** Sound id per Sound option. */
    private static final Map<String, String> SOUNDS = Map.of(
        "Orb", "minecraft:entity.experience_orb.pickup",
        "Level Up", "minecraft:entity.player.levelup",
        "Pling", "minecraft:block.note_block.pling",
        "Bell", "minecraft:block.bell.use",
        "Anvil", "minecraft:block.anvil.land");

    KillSounds(VersionAdapter adapter) {
        super("Kill Sounds", adapter, G2mKillSounds.class);
        define("Sound", "Orb");
        define("Pitch", 1);
        define("Volume", 1);
    }

    @Override public void enable() {
        port.listen(subject -> {
            if (port.dying(subject))
                port.play(SOUNDS.getOrDefault(string("Sound"), SOUNDS.get("Orb")),
                    (float) number("Pitch", 0.5, 2, 0.05), (float) number("Volume", 0, 1, 0.05));
        });
    }

    @Override public void disable() {
        port.listen(null);
        port.stopOwned();
    }
}
