/*
 * Turns raw food numbers into the display strings both front ends show, using Locale.ROOT so the
 * decimal separator is always a dot whatever the system locale. Only saturation can return null,
 * which callers treat as a row to skip.
 */
package neutron.core.features.saturation;

import java.util.Locale;

/**
 * Formats the three food values the Saturation pane shows. Pure strings, shared by both front
 * ends. Null means nothing to show.
 */
public final class FoodReadout {

    private FoodReadout() {}

    /** The current saturation with one decimal, or null when it is not a finite number. */
    public static String saturation(float saturation) {
        return Float.isFinite(saturation) ? String.format(Locale.ROOT, "%.1f", saturation) : null;
    }

    /** The held food's hunger restore, signed. */
    public static String hunger(int hunger) {
        // The %+d pattern always prints a sign, so 6 gives +6 and 0 gives +0.
        return String.format(Locale.ROOT, "%+d", hunger);
    }

    /** The held food's saturation restore, signed, one decimal. */
    public static String heldSaturation(float saturation) {
        return String.format(Locale.ROOT, "%+.1f", saturation);
    }
}
