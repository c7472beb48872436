/*
 * Shows the world's day index from a WorldDayAccess as a one-line counter, "[Day 12]" by default.
 * Nothing is drawn while the day is unknown. The index is shown as the port gives it.
 */
package neutron.core.portable.features.a2f;

import java.util.OptionalLong;

import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.WorldDayAccess;

/** Day Counter — the current world day. */
final class DayCounter extends HudFeature {
    private final WorldDayAccess port;

    DayCounter(WorldDayAccess port) {
        super("Day Counter", WorldDayAccess.class, Plate.COUNTER, HudLayout.Anchor.TOP_RIGHT, -24, 24, 96, 4, 8, 5,
                true, "Day", "{label} {value}", 12);
        this.port = port;
        counterDefaults(28);
        // The box follows the text, so a long day number is never cut short; Background Width
        // applies once Static Background Width is turned on.
        define("Static Background Width", false);
    }

    @Override public void hud(Canvas c, Frame f) {
        placement.clearMeasurement();
        OptionalLong day = port.dayIndex();
        if (day.isPresent()) counter(c, f, Long.toString(day.getAsLong()), false);
    }
}
