/*
 * Ping HUD helpers: value and suffix turn a latency into the {value} and {unit} text, color picks
 * the row colour, and migrate upgrades saved settings. A negative latency means unavailable in all
 * three: it gives "--", no suffix and the unavailable colour.
 */
package neutron.core.ui.hud;

import java.util.Map;

import neutron.core.ui.theme.Theme;

/** Shared rendering and migration rules for the ping HUD module. */
public final class PingText {

    public static final String FORMAT = "{label} {value}{unit}";

    /** The ping text's unit setting and its dynamic-color toggle. */
    public static final String UNIT = "Latency Unit", DEFAULT_UNIT = "ms", DYNAMIC_COLOR = "Dynamic Ping Color";
    /** Whether the ping color shifts with latency by default. */
    public static final boolean DEFAULT_DYNAMIC_COLOR = true;

    public static String value(int millis) {
        return millis < 0 ? "--" : Integer.toString(millis);
    }

    /** Mixes the normal color toward red as latency rises from 60ms to 300ms. */
    public static int color(int millis, int normal, int unavailable, boolean dynamic) {
        if (millis < 0) return unavailable;
        if (!dynamic) return normal;
        // Example: 180ms gives (180 - 60) / 240 = 0.5, which is passed to Theme.mix as 0.425; 60ms
        // or less gives 0, and 300ms or more caps at 0.85.
        float ms = Math.min(1, Math.max(0, (millis - 60) / 240f));
        return Theme.mix(normal, 0xFFFF5555, ms * 0.85f);
    }

    public static String suffix(int millis, String unit) {
        // The leading space lets {unit} follow {value} directly, as it does in FORMAT.
        return millis < 0 || unit.isEmpty() ? "" : " " + unit;
    }

    /**
     * Adds the latency-unit setting once, inserting {@code {unit}} after {@code {value}} in a saved
     * text format that lacks it, as long as the result stays within 96 characters.
     */
    public static void migrate(Map<String, Object> modules) {
        // putIfAbsent returns the earlier value once the unit setting exists, which makes this a
        // one-time step.
        if (modules.putIfAbsent(UNIT, DEFAULT_UNIT) != null) return;
        Object format = modules.get("Text Format");
        if (format instanceof String text && !text.contains("{unit}")) {
            String updated = text.replace("{value}", "{value}{unit}");
            // Every {value} gains {unit}. If the result would exceed 96 characters, the format is
            // left as it was, but the unit setting stays added.
            if (updated.length() <= 96) modules.put("Text Format", updated);
        }
    }

    private PingText() {
    }
}
