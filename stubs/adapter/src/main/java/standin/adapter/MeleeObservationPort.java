/*
 * Stand-in version adapter, not a real one: MeleeObservation over the stand-in game. When the
 * player hits an entity, each listener hears the entity's id (a UUID made from its console id),
 * the player's eyes and the entity's box (0.6 x 1.8 blocks). resolve reads the entity as it is
 * now: shown while it is in the world within 64 blocks, with its armor when it is a player.
 */
package standin.adapter;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.MeleeObservation;
import standin.game.Hooks;

final class MeleeObservationPort extends Port implements MeleeObservation, Hooks {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    MeleeObservationPort(StandInAdapter adapter) {
        super(adapter);
    }

    static UUID id(ClientLevel.Entity entity) {
        return UUID.nameUUIDFromBytes(entity.id.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
        listen(true);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        listen(!listeners.isEmpty());
    }

    @Override
    public void attack(ClientLevel.Entity target) {
        say("attacked " + target.id + " (" + listeners.size() + " listening)");
        for (Listener listener : listeners) {
            listener.attacked(id(target), mc.player.x, mc.player.y + 1.62, mc.player.z, target.x - 0.3, target.y,
                    target.z - 0.3, target.x + 0.3, target.y + 1.8, target.z + 0.3);
        }
    }

    @Override public Object world() { return mc.level; }

    @Override public Object player() { return mc.player; }

    @Override
    public Target resolve(UUID id) {
        if (mc.level == null) return null;
        ClientLevel.Entity entity = mc.level.entities.values().stream().filter(e -> id(e).equals(id)).findFirst().orElse(null);
        if (entity == null) return null;
        float distance = (float) Math.sqrt(Math.pow(entity.x - mc.player.x, 2) + Math.pow(entity.y - mc.player.y, 2)
                + Math.pow(entity.z - mc.player.z, 2));
        return new Target() {
            @Override public boolean visible() { return distance <= 64; }
            @Override public String name() { return entity.name; }
            @Override public float health() { return entity.health; }
            @Override public float maxHealth() { return entity.maxHealth; }
            @Override public float distance() { return distance; }
            @Override public boolean rendersArmor() { return entity.type.equals("player"); }
            @Override public String armorName(int slot) { return entity.armor[slot]; }
        };
    }
}
