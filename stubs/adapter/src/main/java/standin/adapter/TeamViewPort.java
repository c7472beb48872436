/*
 * Stand-in version adapter, not a real one: the other players in view. Each player entity is
 * visited with its name, whether it is on the player's scoreboard team (console "team NAME"), its
 * distance in blocks, and the point above its head where a marker goes.
 */
package standin.adapter;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.TeamViewAccess;

final class TeamViewPort extends Port implements TeamViewAccess {
    /** Height of a player plus the gap to a marker over it. */
    private static final double ABOVE_HEAD = 2.3;

    TeamViewPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void visible(float partial, Visitor visitor) {
        if (mc.level == null) return;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            if (!entity.type.equals("player")) continue;
            double meters = Math.sqrt(Math.pow(entity.x - mc.player.x, 2) + Math.pow(entity.y - mc.player.y, 2)
                    + Math.pow(entity.z - mc.player.z, 2));
            // The core reads the third value as the distance, then the marker's position.
            visitor.player(entity.name, mc.level.teammates.contains(entity.name), meters, entity.x,
                    entity.y + ABOVE_HEAD, entity.z);
        }
    }
}
