/*
 * Filters an untyped slot map into a read-only map that keeps, for each known slot, only a string
 * value the catalog accepts as shareable, then lets OutfitAppearance add to the same copy before
 * it is frozen.
 */
package neutron.core.portable.badges;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.OutfitAppearance;
import neutron.core.cosmetics.Slot;

/** Keeps only shareable outfit visuals from untrusted slot values. */
public final class BadgeEquipment {
    private BadgeEquipment() {}

    public static Map<String, String> bundledEquipment(Map<?, ?> values) {
        // Null or empty input returns the shared empty map without consulting the catalog.
        if (values == null || values.isEmpty()) return Collections.emptyMap();
        Map<String, String> copy = new HashMap<String, String>();
        for (Slot slot : Slot.values()) {
            Object value = values.get(slot.key);
            if (value instanceof String
                    && Catalog.shareable(slot, (String) value)) {
                copy.put(slot.key, (String) value);
            }
        }
        OutfitAppearance.copy(values, copy);
        return Collections.unmodifiableMap(copy);
    }
}
