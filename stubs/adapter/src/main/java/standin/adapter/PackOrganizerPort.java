/*
 * Stand-in version adapter, not a real one: PackOrganizerAccess over the stand-in game's resource
 * pack screen. update sets the order the screen lists the packs in (the game's, by name, or the
 * most recently selected first), optionally with the selected packs on top; restore gives the
 * game's order back. Both print the list as the screen now shows it.
 */
package standin.adapter;

import java.util.Comparator;

import neutron.spi.port.PackOrganizerAccess;
import standin.game.Pack;

final class PackOrganizerPort extends Port implements PackOrganizerAccess {
    PackOrganizerPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void update(Sort sort, boolean selectedFirst) {
        Comparator<Pack> order = switch (sort) {
            case VANILLA -> (a, b) -> 0;
            case NAME -> Comparator.comparing(pack -> pack.id, String.CASE_INSENSITIVE_ORDER);
            case RECENT -> Comparator.comparingLong(pack -> -pack.selectedAt);
        };
        mc.packOrder = selectedFirst ? Comparator.<Pack, Boolean>comparing(pack -> !pack.selected).thenComparing(order) : order;
        say(sort + (selectedFirst ? ", selected first: " : ": ") + mc.shownPacks());
    }

    @Override
    public void restore() {
        mc.packOrder = null;
        say("restored: " + mc.shownPacks());
    }
}
