/*
 * Stand-in version adapter, not a real one: the camera tilt on taking damage. When the player's
 * health drops, the camera tilts 14 degrees and rights itself over 10 ticks, unless the core
 * suppresses the tilt; each hurt prints what the camera did.
 */
package standin.adapter;

import neutron.spi.port.DamageTiltAccess;
import standin.game.Hooks;

final class DamageTiltPort extends Port implements DamageTiltAccess {
    private boolean suppressed;
    private float tilt, health = -1;

    DamageTiltPort(StandInAdapter adapter) {
        super(adapter);
        mc.hooks.add(new Hooks() {
            @Override public void tick() { watch(); }
        });
    }

    @Override
    public void suppressDamageTilt(boolean on) {
        suppressed = on;
        say("damage tilt " + (on ? "suppressed" : "restored"));
    }

    private void watch() {
        float now = mc.player == null ? -1 : mc.player.health;
        tilt = Math.max(0, tilt - 1.4f);
        if (now >= 0 && health >= 0 && now < health) {
            tilt = suppressed ? 0 : 14;
            say("hurt: camera tilt " + tilt);
        }
        health = now;
    }
}
