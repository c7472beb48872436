/*
 * Stand-in version adapter, not a real one: the camera tilt on taking damage. When the player is
 * hurt, the camera tilts 14 degrees and rights itself over the 10 ticks of the hurt animation,
 * unless the core suppresses the tilt; each hurt prints what the camera did.
 */
package standin.adapter;

import neutron.spi.port.DamageTiltAccess;
import standin.game.Hooks;

final class DamageTiltPort extends Port implements DamageTiltAccess, Hooks {
    private boolean suppressed;

    DamageTiltPort(StandInAdapter adapter) {
        super(adapter);
        listen(true);
    }

    @Override
    public void suppressDamageTilt(boolean on) {
        suppressed = on;
        say("damage tilt " + (on ? "suppressed" : "restored"));
    }

    /** The camera's tilt now, in degrees. */
    private float tilt() {
        return suppressed || mc.player == null ? 0 : 14 * mc.player.hurtTime / 10f;
    }

    @Override
    public void hurt(float amount) {
        say("hurt: camera tilt " + tilt());
    }

    @Override
    public String state() {
        return "suppressed=" + suppressed + " tilt=" + tilt();
    }
}
