/*
 * Orders the resource-pack lists through PackOrganizerAccess: enable and each configure while
 * enabled push the chosen order, and disable restores the game's own order.
 */
package neutron.core.portable.features.n2s;

import java.util.Locale;
import java.util.Map;

import neutron.spi.port.PackOrganizerAccess;

/** Sorts the packs shown on the resource-pack screen. */
final class PackOrganizer extends Feature {
    private final PackOrganizerAccess access;
    private boolean enabled;

    PackOrganizer(PackOrganizerAccess access) {
        super("Pack Organizer", PackOrganizerAccess.class);
        this.access = access;
        define("Sort By", "Name");
        define("Selected First", false);
    }

    @Override public void configure(Map<String, Object> settings) {
        super.configure(settings);
        if (enabled) update();
    }

    @Override public void enable() {
        enabled = true;
        update();
    }

    @Override public void disable() {
        enabled = false;
        access.restore();
    }

    private void update() {
        access.update(sort(string("Sort By")), on("Selected First"));
    }

    /** "Vanilla", "Name" or "Recent"; any other name keeps the game's order. */
    static PackOrganizerAccess.Sort sort(String name) {
        try {
            return PackOrganizerAccess.Sort.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return PackOrganizerAccess.Sort.VANILLA;
        }
    }
}
