/*
 * Stand-in version adapter, not a real one: OwnedGammaAccess over the stand-in game. Each override
 * is a RenderGamma owner of the game's gamma option; while any is held, the game's lightmap reads
 * the newest one instead of the option, up to the highest render gamma the stand-in takes (16).
 * Running a scope releases its owner, and the gamma falls back to the next owner or the option.
 */
package standin.adapter;

import net.minecraft.client.renderer.GameRenderer;
import neutron.bridge.RenderGamma;
import neutron.spi.port.OwnedGammaAccess;
import standin.game.Hooks;

final class OwnedGammaPort extends Port implements OwnedGammaAccess {
    private int owners;
    private final Hooks reader = new Hooks() {
        @Override
        public double gamma(double gamma) {
            return (Double) RenderGamma.read(mc.renderer, gamma);
        }
    };

    OwnedGammaPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public double maxRenderGamma() {
        return GameRenderer.MAX_GAMMA;
    }

    @Override
    public Scope overrideGamma(double gamma) {
        RenderGamma owner = RenderGamma.acquire(mc.renderer, gamma);
        if (owners++ == 0) mc.hooks.add(reader);
        say("gamma " + mc.renderer.gammaOption + " -> " + gamma);
        return new Scope() {
            @Override
            public void update(double value) {
                owner.update(mc.renderer, value);
                say("gamma -> " + value);
            }

            @Override
            public void run() {
                owner.release();
                if (--owners == 0) mc.hooks.remove(reader);
                say("gamma released -> " + RenderGamma.read(mc.renderer, mc.renderer.gammaOption));
            }
        };
    }

    @Override
    public String state() {
        return "owners=" + owners + " " + mc.renderer;
    }
}
