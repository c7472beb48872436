/*
 * Stand-in version adapter, not a real one: ReticleAccess over the stand-in game. While a renderer
 * is set it draws the crosshair of each frame in the game's place, told whether the camera is out
 * of the player's eyes and whether the player moved since the last frame; the game's own crosshair
 * shows when it draws nothing.
 */
package standin.adapter;

import java.awt.image.BufferedImage;

import neutron.spi.port.ReticleAccess;
import standin.game.Hooks;

final class ReticlePort extends Port implements ReticleAccess {
    private Renderer renderer;
    private double lastX, lastY, lastZ;
    private final Hooks crosshair = new Hooks() {
        @Override
        public boolean crosshair(BufferedImage frame) {
            boolean moving = mc.player.x != lastX || mc.player.y != lastY || mc.player.z != lastZ;
            lastX = mc.player.x;
            lastY = mc.player.y;
            lastZ = mc.player.z;
            boolean thirdPerson = !mc.renderer.perspective.equals("first");
            return ((StandInRender) adapter.render()).paint(frame,
                    (canvas, facts) -> renderer.draw(canvas, facts, thirdPerson, moving));
        }
    };

    ReticlePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        mc.hooks.remove(crosshair);
        this.renderer = renderer;
        if (renderer != null) mc.hooks.add(crosshair);
        say(renderer == null ? "renderer removed: the game's crosshair" : "renderer set");
    }
}
