/*
 * Stateless checks that decide whether cosmetics render for a player and which slot ids a renderer
 * accepts.
 */
package neutron.core.features.cosmetics;

import java.util.Map;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.Slot;

/** Pure renderer policy for Wardrobe-owned cosmetic selection and visibility. */
public final class CosmeticsPolicy {
    private CosmeticsPolicy() {}

    /**
     * Both the local player and the target must be present and visible; the local wearer then
     * follows the Wardrobe switch, and others follow the remote-visibility switch.
     */
    public static boolean eligible(boolean localPresent, boolean playerVisible,
            boolean localWearer, boolean wardrobeEnabled, boolean remoteVisible) {
        return localPresent && playerVisible
                && (localWearer ? wardrobeEnabled : remoteVisible);
    }

    public static boolean hasRemoteOutfit(Map<?, ?> equipment) {
        return equipment != null && !equipment.isEmpty();
    }

    public static boolean showShield(boolean blocking, boolean shieldOnBack) {
        return blocking || shieldOnBack;
    }

    /**
     * Non-string values give null; "custom" is accepted only for the local player's cape, so a
     * remote map naming it is dropped.
     */
    public static String item(Slot slot, Object value, boolean localPlayer) {
        if (!(value instanceof String)) return null;
        String item = (String) value;
        return Catalog.shareable(slot, item)
                || (localPlayer && slot == Slot.CAPE && "custom".equals(item))
                ? item : null;
    }
}
