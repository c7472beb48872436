/*
 * Shows the local wall-clock time through ClockText, in 12- or 24-hour form and with optional
 * seconds, read by name on every draw.
 */
package neutron.core.portable.features.hud;

import java.time.Clock;

import neutron.core.ui.hud.ClockText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** The local time of day. */
public final class ClockModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "", "{label}{value}");
    private final ClockText clock = new ClockText(Clock.systemDefaultZone());

    public ClockModule(GameAccess game) {
        super(game, "Clock", "Bottom Right", -24, -150);
    }

    @Override void draw(Canvas canvas, Frame frame) {
        String time = clock.time(!flag("12-hour Clock", true), flag("Show Seconds", false));
        drawSingleValue(canvas, frame, display, color(), display.line(time));
    }
}
