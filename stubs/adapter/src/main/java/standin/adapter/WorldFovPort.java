/*
 * Stand-in version adapter, not a real one: WorldFovAccess over the stand-in game. Each tick the
 * policy samples the player: the game's FOV multiplier target and its multiplier before the tick,
 * the speed ratio over the neutral ratio 1, the sprint (0.3), Speed (0.2 a level) and Slowness
 * (-0.15 a level) amounts, flying and the bow's draw ticks. Each frame it answers the FOV the game
 * draws with, given the game's own FOV and its FOV option.
 */
package standin.adapter;

import java.util.Locale;

import net.minecraft.client.renderer.GameRenderer;
import neutron.spi.port.WorldFovAccess;
import standin.game.Hooks;

final class WorldFovPort extends Port implements WorldFovAccess {
    private Policy policy;
    private String last;
    private final Hooks fov = new Hooks() {
        @Override
        public void tick() {
            if (mc.player == null || policy == null) return;
            GameRenderer r = mc.renderer;
            policy.sample(mc.player, r.fovTarget(), r.oldFovModifier, r.speedRatio(), 1, r.sprintAmount(),
                    0.2 * r.level("speed"), -0.15 * r.level("slowness"), mc.player.flying, mc.player.drawTicks);
        }

        @Override
        public float fov(float degrees, float option, float partialTicks) {
            if (policy == null) return degrees;
            float used = policy.degrees(mc.player, degrees, option, partialTicks);
            String line = String.format(Locale.ROOT, "fov %.1f -> %.1f", degrees, used);
            if (!line.equals(last)) say(last = line);
            return used;
        }
    };

    WorldFovPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setPolicy(Policy policy) {
        mc.hooks.remove(fov);
        this.policy = policy;
        last = null;
        if (policy != null) mc.hooks.add(fov);
        say(policy == null ? "policy removed" : "policy set");
    }

    @Override
    public String state() {
        return mc.renderer.toString();
    }
}
