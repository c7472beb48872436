/*
 * Shows the game's current frame rate in one plate. The name "FPS" makes HudModule give this module
 * its corner placement, wider padding and no text shadow by default.
 */
package neutron.core.portable.features.hud;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Frames per second as the game reports them. */
public final class FpsModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "FPS", "{label} {value}");

    public FpsModule(GameAccess game) {
        // The percentages are unused: the FPS module migrates from a corner instead.
        super(game, "FPS", "Top Left", 10, 10, 0, 0);
    }

    @Override void draw(Canvas canvas, Frame frame) {
        drawSingleValue(canvas, frame, display, color(), display.line(Integer.toString(game.fps())));
    }
}
