/*
 * Builds a potion row's value and placeholder tokens and passes them to a RowFormat.
 */
package neutron.core.ui.hud;

/** Shared label composition for potion-effect HUD rows. */
public final class PotionText {

    private PotionText() {}

    /** Composes a name, optional Roman level and optional timer through the shared format model. */
    public static <T> T row(
            HudText.RowFormat<T> format, String name, int amplifier, boolean showLevel, String timer) {
        String level = showLevel && amplifier > 0 ? Numbers.roman(amplifier) : "";
        // Example: level II with timer 0:30 gives value "II  0:30" and gap " "; a timer alone
        // gives gap "  ", and with neither, both value and gap are empty.
        String value = level + (level.isEmpty() || timer.isEmpty() ? "" : "  ") + timer;
        String gap = !level.isEmpty() ? " " : timer.isEmpty() ? "" : "  ";
        return format.row(
                name,
                value,
                "name", name,
                "level", level,
                "duration", timer,
                "gap", gap);
    }
}
