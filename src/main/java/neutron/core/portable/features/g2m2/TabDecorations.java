/*
 * Lets several modules decorate the rows of one tab port. The port holds a single decoration, so
 * each module's decoration is kept here under its owner and the port is given one decoration that
 * joins every owner's suffix, in the order the owners first decorated. The port is cleared when
 * the last owner leaves. Each change installs a new joined decoration over a fixed copy of the
 * list, so a row drawn on another thread never sees the list change under it.
 */
package neutron.core.portable.features.g2m2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.spi.port.HypixelTabRows;
import neutron.spi.port.HypixelTabStats;

/** Shares one tab-row decoration slot between modules. */
final class TabDecorations {
    private static final Map<HypixelTabRows, Map<Object, HypixelTabStats.Decoration>> PORTS =
            new IdentityHashMap<>();

    private TabDecorations() {}

    /** Sets or, with null, removes the owner's decoration on the port. */
    static synchronized void set(HypixelTabRows port, Object owner,
            HypixelTabStats.Decoration decoration) {
        Map<Object, HypixelTabStats.Decoration> owners =
                PORTS.computeIfAbsent(port, ignored -> new LinkedHashMap<>());
        if (decoration == null) owners.remove(owner);
        else owners.put(owner, decoration);
        if (owners.isEmpty()) {
            PORTS.remove(port);
            port.decorate(null);
            return;
        }
        List<HypixelTabStats.Decoration> joined = new ArrayList<>(owners.values());
        port.decorate((id, name, display, badge) -> {
            StringBuilder suffix = new StringBuilder();
            for (HypixelTabStats.Decoration each : joined) {
                String part = each.suffix(id, name, display, badge);
                if (part != null) suffix.append(part);
            }
            return suffix.toString();
        });
    }
}
