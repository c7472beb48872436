/*
 * Stand-in version adapter, not a real one: RenderDetailsAccess over the stand-in game. The five
 * values (as their caller sends them: clouds 0 off, 1 fast, 2 fancy; entity shadows, held item
 * tooltips, alternate blocks and view bobbing 0 off, 1 on; -1 the game's option) override the
 * options of each frame; the frame draws the clouds and shadows they leave.
 */
package standin.adapter;

import net.minecraft.client.renderer.LevelRenderer;
import neutron.spi.port.RenderDetailsAccess;
import standin.game.Hooks;

final class RenderDetailsPort extends Port implements RenderDetailsAccess {
    private static final String[] CLOUDS = {"off", "fast", "fancy"};
    private int clouds = -1, shadows = -1, tooltips = -1, alternateBlocks = -1, bobbing = -1;
    private final Hooks view = new Hooks() {
        @Override
        public void levelView(LevelRenderer view) {
            if (clouds >= 0) view.clouds = clouds;
            if (shadows >= 0) view.shadows = shadows == 1;
            if (tooltips >= 0) view.tooltips = tooltips == 1;
            if (alternateBlocks >= 0) view.alternateBlocks = alternateBlocks == 1;
            if (bobbing >= 0) view.bobbing = bobbing == 1;
        }
    };

    RenderDetailsPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void details(int clouds, int shadows, int tooltips, int alternateBlocks, int bobbing) {
        this.clouds = clouds;
        this.shadows = shadows;
        this.tooltips = tooltips;
        this.alternateBlocks = alternateBlocks;
        this.bobbing = bobbing;
        mc.hooks.remove(view);
        if (clouds >= 0 || shadows >= 0 || tooltips >= 0 || alternateBlocks >= 0 || bobbing >= 0) mc.hooks.add(view);
        say("clouds " + (clouds < 0 ? "game's" : CLOUDS[clouds]) + ", entity shadows " + toggle(shadows)
                + ", held item tooltips " + toggle(tooltips) + ", alternate blocks " + toggle(alternateBlocks)
                + ", view bobbing " + toggle(bobbing));
    }

    private static String toggle(int value) {
        return value < 0 ? "game's" : value == 1 ? "on" : "off";
    }
}
