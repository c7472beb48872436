/*
 * Stand-in version adapter, not a real one: BossFeed over the stand-in game. While a renderer is
 * set, the game's HUD hands it the world's boss bars to draw on the frame's canvas instead of
 * drawing them itself; null lets the game draw them again.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.BossFeed;
import standin.game.Hooks;

final class BossFeedPort extends Port implements BossFeed {
    private Renderer renderer;
    private final Hooks bars = new Hooks() {
        @Override
        public boolean bossBars(BufferedImage image, List<ClientLevel.BossBar> world) {
            List<Bar> list = new ArrayList<>();
            for (ClientLevel.BossBar bar : world) list.add(new Bar(bar.name, bar.progress));
            StandInRender render = (StandInRender) adapter.render();
            Frame frame = render.frame(image, 0f);
            Canvas canvas = render.begin(frame);
            try {
                renderer.draw(canvas, frame, list);
            } finally {
                render.end(canvas);
            }
            return true;
        }
    };

    BossFeedPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        mc.hooks.remove(bars);
        this.renderer = renderer;
        if (renderer != null) mc.hooks.add(bars);
        say(renderer == null ? "renderer removed: the game draws the boss bars" : "renderer set: it draws the boss bars");
    }
}
