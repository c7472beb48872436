/*
 * Stand-in port, not a real one: LocatorTeammates over the stand-in world. Each entity of the
 * player's team (console: "set team NAME", "team ID NAME") is visited with its position.
 */
package standin.adapter;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.LocatorTeammates;

final class LocatorTeammatesPort extends Port implements LocatorTeammates {
    LocatorTeammatesPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void visible(float tickDelta, Visitor visitor) {
        if (mc.level == null || mc.player == null || mc.player.team == null) return;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            if (mc.player.team.equals(entity.team)) visitor.marker(entity.x, entity.y, entity.z);
        }
    }
}
