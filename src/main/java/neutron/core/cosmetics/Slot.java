/*
 * The wardrobe slots in tab order. Each key is the lower-case constant name, used in shared
 * equipment maps and, with its first letter upper-cased, as the Cosmetics setting name.
 */
package neutron.core.cosmetics;

import java.util.Locale;

/** Where a cosmetic is worn. */
public enum Slot {
    CAPE, WINGS, HEAD, FACE, SHIELD, PET;

    /** Lower-case name, for example "cape". */
    public final String key = name().toLowerCase(Locale.ROOT);
}
