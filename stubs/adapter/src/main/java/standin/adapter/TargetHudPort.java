/*
 * Stand-in port, not a real one: TargetHudAccess over the stand-in world. The nearest target is
 * the nearest player entity within range, scanned with TargetHudAccess.Nearest (a player on the
 * player's scoreboard team, console "team NAME", counts as a friend). Its face is a square in a
 * colour of its own, and the hearts are HealthIndicatorPort's coloured squares.
 */
package standin.adapter;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.Canvas;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.TargetHudAccess;

final class TargetHudPort extends Port implements TargetHudAccess {
    TargetHudPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Target nearest(double range, boolean includeTeammates) {
        if (mc.level == null || mc.player == null) return null;
        Nearest scan = new Nearest(range, includeTeammates);
        for (ClientLevel.Entity entity : mc.level.entities.values()) {
            if (!entity.type.equals("player")) continue;
            double dx = entity.x - mc.player.x, dy = entity.y - mc.player.y, dz = entity.z - mc.player.z;
            scan.consider(entity, entity.name, dx * dx + dy * dy + dz * dz, false,
                    mc.level.teammates.contains(entity.name), false, false);
        }
        ClientLevel.Entity target = (ClientLevel.Entity) scan.actor;
        return target == null ? null : new Target(target, target.name, target.name, target.health, target.maxHealth,
                target.absorption);
    }

    @Override
    public void face(Canvas canvas, Object skin, float x, float y, float size) {
        canvas.rect(x, y, size, size, 0xFF808080 | String.valueOf(skin).hashCode() & 0x7F7F7F);
    }

    @Override
    public void heart(Canvas canvas, HealthIndicatorAccess.Heart heart, float x, float y) {
        canvas.rect(x, y + 1, 7, 7, HealthIndicatorPort.HEARTS.get(heart));
    }
}
