/*
 * Formats numbers for HUD rows: fixed decimals with a dot in every locale, Roman effect levels and
 * tick durations as minutes and seconds.
 */
package neutron.core.ui.hud;

import java.util.Locale;

/** Shared number text for HUD readouts. */
public final class Numbers {
    private static final int[] VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    private Numbers() {}

    /** For example, 12.345 with one place gives "12.3" and with zero places "12". */
    public static String fixed(double value, int places) {
        return String.format(Locale.ROOT, "%." + places + "f", value);
    }

    /** The level of a zero-based amplifier: 1 gives "II", 3 gives "IV". */
    public static String roman(int amplifier) {
        StringBuilder out = new StringBuilder();
        int level = amplifier + 1;
        for (int i = 0; i < VALUES.length; i++) {
            for (; level >= VALUES[i]; level -= VALUES[i]) out.append(SYMBOLS[i]);
        }
        return out.toString();
    }

    /** Ticks at 20 per second as m:ss; 600 gives "0:30" and 1500 gives "1:15". */
    public static String duration(int ticks) {
        int seconds = ticks / 20;
        int rest = seconds % 60;
        return seconds / 60 + (rest < 10 ? ":0" : ":") + rest;
    }
}
