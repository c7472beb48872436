/*
 * Stand-in version adapter, not a real one: G2mKnockback over the stand-in game. The listener hears
 * the player take damage and each motion the server sets on the player, in the game's order.
 */
package standin.adapter;

import neutron.spi.port.G2mKnockback;
import standin.game.Hooks;

final class G2mKnockbackPort extends Port implements G2mKnockback, Hooks {
    private Listener listener;

    G2mKnockbackPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void listen(Listener listener) {
        listen(listener != null);
        this.listener = listener;
        say(listener == null ? "listener removed" : "listener set");
    }

    @Override
    public void hurt(float amount) {
        if (listener != null) listener.hurt();
    }

    @Override
    public void motion(double x, double y, double z) {
        if (listener != null) listener.motion(x, y, z);
    }
}
