/*
 * Shows the latency to the current server through PingText: the value, the configured unit as
 * {unit}, and a colour that shifts toward red with latency unless Dynamic Ping Color is off. An
 * unavailable ping shows "--" in the dimmed colour.
 */
package neutron.core.portable.features.hud;

import neutron.core.ui.hud.PingText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Server latency in milliseconds. */
public final class PingModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "Ping", PingText.FORMAT);

    public PingModule(GameAccess game) {
        super(game, "Ping", "Top Left", 10, 40);
    }

    @Override void draw(Canvas canvas, Frame frame) {
        int ping = game.ping();
        String unit = string(PingText.UNIT, PingText.DEFAULT_UNIT, 8);
        int color = PingText.color(ping, color(), dimColor(), flag(PingText.DYNAMIC_COLOR, PingText.DEFAULT_DYNAMIC_COLOR));
        drawSingleValue(canvas, frame, display, color,
                display.lineWithUnit(PingText.value(ping), PingText.suffix(ping, unit)));
    }
}
