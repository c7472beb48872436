/*
 * Formats the clock's current time in its zone, with optional seconds and AM/PM. It reuses one
 * Calendar and one StringBuilder, so calls on one instance must not overlap.
 */
package neutron.core.ui.hud;

import java.time.Clock;
import java.util.Calendar;
import java.util.TimeZone;

/** Cached real-time formatter that avoids repeated Calendar and StringBuilder allocations. */
public final class ClockText {
    private final Clock clock;
    private final Calendar calendar;
    private final StringBuilder builder = new StringBuilder(10);

    public ClockText(Clock clock) {
        this.clock = clock;
        calendar = Calendar.getInstance(TimeZone.getTimeZone(clock.getZone()));
    }

    public String time(boolean twentyFourHour, boolean seconds) {
        calendar.setTimeInMillis(clock.millis());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        builder.setLength(0);
        // In 12-hour mode hour 0 shows as 12 and hour 13 as 1, so 13:05 becomes "01:05 PM" because
        // pad keeps two digits.
        int displayed = twentyFourHour ? hour : hour % 12;
        if (!twentyFourHour && displayed == 0) {
            displayed = 12;
        }

        pad(displayed);
        builder.append(':');
        pad(minute);
        if (seconds) {
            builder.append(':');
            pad(calendar.get(Calendar.SECOND));
        }
        if (!twentyFourHour) {
            builder.append(hour < 12 ? " AM" : " PM");
        }
        return builder.toString();
    }

    private void pad(int value) {
        if (value < 10) {
            builder.append('0');
        }
        builder.append(value);
    }
}
