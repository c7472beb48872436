/*
 * Stand-in version adapter, not a real one: FogControl over the stand-in game. While a policy is
 * set, each frame's fog follows it for the frame's medium: the density divides the fog's distances
 * (0 removes the fog), the distance fog's start is scaled by distanceStart, and a colour other than
 * -1 replaces the fog's. Each change of the fog drawn prints one line.
 */
package standin.adapter;

import java.util.Locale;

import net.minecraft.client.renderer.LevelRenderer;
import neutron.spi.port.FogControl;
import standin.game.Hooks;

final class FogPort extends Port implements FogControl {
    private Policy policy;
    private String fog;
    private final Hooks view = new Hooks() {
        @Override
        public void levelView(LevelRenderer view) {
            Medium medium = Medium.valueOf(view.fogMedium);
            float density = policy.density(medium), start = view.fogStart, end = view.fogEnd;
            if (density <= 0) {
                view.fogStart = view.fogEnd = Float.POSITIVE_INFINITY;
            } else {
                view.fogStart = start * (medium == Medium.DISTANCE ? policy.distanceStart() : 1) / density;
                view.fogEnd = end / density;
            }
            int color = policy.color(medium);
            if (color != -1) view.fogColor = color & 0xFFFFFF;
            String line = String.format(Locale.ROOT, "%s fog %.1f-%.1f -> %.1f-%.1f colour %s", medium, start, end,
                    view.fogStart, view.fogEnd, color == -1 ? "the sky's" : String.format("#%06x", color & 0xFFFFFF));
            if (!line.equals(fog)) say(fog = line);
        }
    };

    FogPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setFog(Policy policy) {
        mc.hooks.remove(view);
        this.policy = policy;
        fog = null;
        if (policy != null) mc.hooks.add(view);
        say(policy == null ? "policy removed: the game's fog" : "policy set");
    }
}
