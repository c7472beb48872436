/*
 * Maps outfit keys to bounded integer settings with fallbacks. Reading falls back when a value is
 * missing, not a String, longer than 8 characters, unparsable or out of range. Writing stores only
 * in-range values that differ from the fallback, so defaults are left out of the map. copy
 * rewrites each key of a non-empty destination from the source, and configure scales the values
 * into Frame: for example, cloth "15" gives intensity 1.5 and petX "-32" gives -8.
 */
package neutron.core.cosmetics;

import java.util.Map;

public enum OutfitAppearance {
    COLOR("color", 0x000000, 0xFFFFFF, 0xFFFFFF),
    RIGID("rigid", 0, 1, 0),
    CLOTH("cloth", 0, 20, 10),
    WIND("wind", 0, 20, 10),
    SEGMENTS("segments", 4, 24, 12),
    BACK("onBack", 0, 1, 0),
    SIZE("petScale", 10, 40, 20),
    X("petX", -32, 32, 0),
    Y("petY", -32, 32, 0),
    Z("petZ", -32, 32, 0);

    private final String key;
    private final int minimum;
    private final int maximum;
    private final int fallback;

    OutfitAppearance(String key, int minimum, int maximum, int fallback) {
        this.key = key;
        this.minimum = minimum;
        this.maximum = maximum;
        this.fallback = fallback;
    }

    public void write(Map<String, String> outfit, int value) {
        if (value >= minimum && value <= maximum && value != fallback) {
            outfit.put(key, Integer.toString(value));
        } else if (value == fallback) {
            outfit.remove(key);
        }
    }

    private int read(Map<?, ?> source) {
        Object value = source.get(key);
        if (value instanceof String && ((String) value).length() <= 8) {
            try {
                int parsed = Integer.parseInt((String) value);
                if (parsed >= minimum && parsed <= maximum) return parsed;
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback;
    }

    public static void copy(Map<?, ?> source, Map<String, String> destination) {
        // An empty destination is left as it is, so nothing is added to it.
        if (destination.isEmpty()) return;
        for (OutfitAppearance option : values()) {
            option.write(destination, option.read(source));
        }
    }

    public static void configure(Frame frame, Map<String, String> outfit) {
        frame.color = COLOR.read(outfit);
        frame.wavy = RIGID.read(outfit) == 0;
        frame.intensity = CLOTH.read(outfit) / 10f;
        frame.wind = WIND.read(outfit) / 10f;
        frame.segments = SEGMENTS.read(outfit);
        frame.shieldOnBack = BACK.read(outfit) == 1;
        frame.petSize = SIZE.read(outfit) / 20f;
        frame.petX = X.read(outfit) / 4f;
        frame.petY = Y.read(outfit) / 4f;
        frame.petZ = Z.read(outfit) / 4f;
    }
}
