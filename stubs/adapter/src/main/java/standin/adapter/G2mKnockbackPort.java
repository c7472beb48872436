/*
 * Stand-in version adapter, not a real one: G2mKnockback over the stand-in game. The listener hears
 * the player take damage and each motion the server sets on the player, in the game's order.
 */
package standin.adapter;

import neutron.spi.port.G2mKnockback;
import standin.game.Hooks;

final class G2mKnockbackPort extends Port implements G2mKnockback {
    private Listener listener;
    private final Hooks player = new Hooks() {
        @Override
        public void hurt(float amount) {
            listener.hurt();
        }

        @Override
        public void motion(double x, double y, double z) {
            listener.motion(x, y, z);
        }
    };

    G2mKnockbackPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void listen(Listener listener) {
        mc.hooks.remove(player);
        this.listener = listener;
        if (listener != null) mc.hooks.add(player);
        say(listener == null ? "listener removed" : "listener set");
    }
}
