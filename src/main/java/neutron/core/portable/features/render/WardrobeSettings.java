/*
 * Turns a flat map of persisted wardrobe settings into an Outfit keyed by slot names and short
 * option names. Every numeric option is scaled to a whole number and written as a string.
 */
package neutron.core.portable.features.render;

import java.util.HashMap;
import java.util.Map;

import neutron.core.cosmetics.Slot;
import neutron.core.portable.cosmetics.Outfit;

/** Persisted controls translated to the shared/native wardrobe vocabulary. */
public final class WardrobeSettings {
    private WardrobeSettings() {}

    public static Outfit outfit(Map<String, Object> source) {
        // Works on a copy because the RenderFeature helpers insert defaults for missing keys,
        // which would otherwise change the caller's map.
        Map<String, Object> settings = new HashMap<>(source);
        Map<String, Object> values = new HashMap<>();
        for (Slot slot : Slot.values()) {
            // Setting labels are the slot key with its first letter upper-cased; a key of "hat"
            // reads the setting "Hat".
            String label = Character.toUpperCase(slot.key.charAt(0)) + slot.key.substring(1);
            values.put(slot.key, settings.get(label));
        }
        values.put("color", Integer.toString(RenderFeature.color(settings) & 0xFFFFFF));
        values.put("rigid", "Static".equals(settings.get("Cape Style")) ? "1" : "0");
        // Stored as tenths: 1.3 becomes "13", and a missing value defaults to "10".
        values.put("cloth", Integer.toString(Math.round(RenderFeature.number(settings, "Cloth Intensity", 0, 2, .1, 1) * 10)));
        values.put("wind", Integer.toString(Math.round(RenderFeature.number(settings, "Wind Strength", 0, 2, .1, 1) * 10)));
        values.put("segments", Integer.toString(Math.round(RenderFeature.number(settings, "Cloth Segments", 4, 24, 1, 12))));
        values.put("onBack", RenderFeature.flag(settings, "Shield on Back", false) ? "1" : "0");
        // Stored in twentieths: a size of 1.25 becomes "25".
        values.put("petScale", Integer.toString(Math.round(RenderFeature.number(settings, "Pet Size", .5, 2, .05, 1) * 20)));
        for (String axis : new String[]{"X", "Y", "Z"}) {
            // Stored in quarters: an offset of -2.5 becomes "-10".
            values.put("pet" + axis, Integer.toString(Math.round(
                    RenderFeature.number(settings, "Pet " + axis, -8, 8, .25, 0) * 4)));
        }
        return Outfit.local(values);
    }
}
