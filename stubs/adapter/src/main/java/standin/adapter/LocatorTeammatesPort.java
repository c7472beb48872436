/*
 * Stand-in port, not a real one: LocatorTeammates over the stand-in world. Each player entity on
 * the player's scoreboard team (console "team NAME") is visited with its position.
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
        if (mc.level == null) return;
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            if (entity.type.equals("player") && mc.level.teammates.contains(entity.name)) {
                visitor.marker(entity.x, entity.y, entity.z);
            }
        }
    }
}
