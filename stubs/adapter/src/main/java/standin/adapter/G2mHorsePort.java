/*
 * Stand-in version adapter, not a real one: G2mHorse over the stand-in game. The target is the
 * horse-like entity the player rides (LocalPlayer.vehicle): its maximum health and its
 * movement_speed and jump_strength attributes; null when the player rides none.
 */
package standin.adapter;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.G2mHorse;

final class G2mHorsePort extends Port implements G2mHorse {
    private static final Set<String> HORSES = Set.of("horse", "donkey", "mule", "skeleton_horse", "zombie_horse");

    G2mHorsePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Stats target() {
        if (mc.player == null || mc.player.vehicle == null) return null;
        ClientLevel.Entity horse = mc.level.entities.get(mc.player.vehicle);
        if (horse == null || !HORSES.contains(horse.type)) return null;
        return new Stats(horse.maxHealth,
                horse.attributes.getOrDefault("movement_speed", 0.0), horse.attributes.getOrDefault("jump_strength", 0.0));
    }

    @Override
    public String state() {
        Stats stats = target();
        return stats == null ? "no horse" : "health=" + stats.health + " speed=" + stats.movementSpeed + " jump=" + stats.jumpStrength;
    }
}
