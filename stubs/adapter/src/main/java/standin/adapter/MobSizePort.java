/*
 * Stand-in version adapter, not a real one: the sizes entities are drawn at, by group. The core
 * hands them over as (you, other players, hostile mobs, passive mobs, villagers) — the port's
 * parameter names say otherwise; the caller is followed. "state MobSizeAccess" lists the size each
 * entity of the world is drawn at.
 */
package standin.adapter;

import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.MobSizeAccess;

final class MobSizePort extends Port implements MobSizeAccess {
    private static final Set<String> HOSTILE = Set.of("zombie", "skeleton", "creeper", "spider", "enderman", "witch",
            "slime");
    private static final Set<String> NPC = Set.of("villager", "wandering_trader");
    private float self = 1, players = 1, hostile = 1, passive = 1, npc = 1;

    MobSizePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void scales(float self, float players, float hostile, float passive, float npc) {
        this.self = self;
        this.players = players;
        this.hostile = hostile;
        this.passive = passive;
        this.npc = npc;
        say("sizes you " + self + " players " + players + " hostile " + hostile + " passive " + passive
                + " villagers " + npc);
    }

    private float size(String type) {
        return type.equals("player") ? players : HOSTILE.contains(type) ? hostile : NPC.contains(type) ? npc
                : type.equals("item") ? 1 : passive;
    }

    @Override
    public String state() {
        StringBuilder drawn = new StringBuilder("you " + self);
        if (mc.level != null) {
            for (ClientLevel.Entity entity : mc.level.entities.values()) {
                drawn.append(' ').append(entity.id).append(' ').append(size(entity.type));
            }
        }
        return drawn.toString();
    }
}
