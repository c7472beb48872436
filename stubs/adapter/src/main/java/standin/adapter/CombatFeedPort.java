/*
 * Stand-in version adapter, not a real one: CombatFeed over the stand-in game. The listener hears
 * each melee attack of the player before the hit lands; hurt ticks are the entity's hurt animation
 * (10 after a hit, then down by one a tick), -1 once the entity or player has left the world.
 */
package standin.adapter;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import neutron.spi.port.CombatFeed;
import standin.game.Hooks;

final class CombatFeedPort extends Port implements CombatFeed {
    private Consumer<Object> listener;
    private final Hooks attacks = new Hooks() {
        @Override
        public void attack(ClientLevel.Entity target) {
            listener.accept(target);
        }
    };

    CombatFeedPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object world() {
        return mc.level;
    }

    @Override
    public Object player() {
        return mc.player;
    }

    @Override
    public int hurtTicks(Object entity) {
        if (entity instanceof LocalPlayer player) return player == mc.player ? player.hurtTime : -1;
        if (entity instanceof ClientLevel.Entity living && mc.level != null
                && mc.level.entities.get(living.id) == living) return living.hurtTime;
        return -1;
    }

    @Override
    public void setAttackListener(Consumer<Object> listener) {
        mc.hooks.remove(attacks);
        this.listener = listener;
        if (listener != null) mc.hooks.add(attacks);
        say(listener == null ? "attack listener removed" : "attack listener set");
    }
}
