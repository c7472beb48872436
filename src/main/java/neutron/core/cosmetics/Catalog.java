/*
 * Builds each slot's id list as fixed built-ins followed by the slot's animated catalog items, and
 * answers labels, shareability and a legacy filter over equipment maps. A per-slot set of known
 * ids is captured once when the class initializes. Any use touches AnimatedItem.ITEMS, so a broken
 * animated catalog makes this class fail as well.
 */
package neutron.core.cosmetics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Identity and discovery rules for cosmetics. */
public final class Catalog {
    private Catalog() {}

    public static String[] ids(Slot slot) {
        List<String> ids = new ArrayList<>(Arrays.asList(builtIns(slot)));
        // Animated ids follow the built-ins in catalog file order. A duplicate of a built-in id
        // would appear twice in the array.
        for (AnimatedItem item : AnimatedItem.ITEMS.values()) if (item.slot == slot) ids.add(item.id);
        return ids.toArray(new String[0]);
    }

    private static String[] builtIns(Slot slot) {
        switch (slot) {
            case CAPE: return new String[]{"ember", "tide", "orbit", "custom"};
            case SHIELD: return new String[]{"crest", "prism", "herald", "bastion"};
            case PET: return new String[]{"vulpin", "pipit", "jelly", "wisp"};
            case HEAD: return new String[]{"bandana", "chevron", "headband",
                    "cap", "nomad", "drift"};
            case FACE: return new String[]{"goggles", "mask"};
            case WINGS: return new String[]{"fin", "glider", "comet", "shade"};
            // Reached only for a slot constant not covered by the cases above.
            default: throw new AssertionError(slot);
        }
    }

    /** Drops animated items and the newer built-in identifiers from an equipment map. */
    public static Map<String, String> legacyEquipment(Map<String, String> equipment) {
        Map<String, String> legacy = new LinkedHashMap<>(equipment);
        // The input map is copied first, so it is left unchanged. removeIf on the values view
        // removes whole entries whose value is an animated id or one of the listed built-ins.
        legacy.values().removeIf(id -> AnimatedItem.ITEMS.containsKey(id) || id.equals("herald") || id.equals("bastion")
                || id.equals("nomad") || id.equals("drift") || id.equals("comet") || id.equals("shade"));
        return legacy;
    }

    /** Known identifiers per slot. */
    private static final Map<Slot, Set<String>> SHARED = new EnumMap<>(Slot.class);
    static {
        // Runs once, and the sets never change afterwards because ITEMS is unmodifiable.
        for (Slot slot : Slot.values()) {
            Set<String> items = new HashSet<>();
            for (String id : ids(slot)) items.add(id);
            SHARED.put(slot, items);
        }
    }

    public static boolean shareable(Slot slot, String id) {
        // "custom" is a known cape id but is never shareable, and a null id is always rejected.
        return id != null && !"custom".equals(id) && SHARED.get(slot).contains(id);
    }

    public static String label(String id) {
        AnimatedItem animated = AnimatedItem.ITEMS.get(id);
        // An animated item's label takes precedence over the built-in names below. Built-ins not
        // listed return null.
        if (animated != null) return animated.label;
        switch (id) {
            case "herald": return "Herald";
            case "bastion": return "Bastion";
            case "comet": return "Comet";
            case "shade": return "Shade";
            case "nomad": return "Nomad";
            case "drift": return "Drift";
            default: return null;
        }
    }
}
