/*
 * Port that reads the current sidebar snapshot of title and rows and installs a predicate over
 * snapshots as the replacement.
 */
package neutron.spi.port;

import java.util.List;
import java.util.function.Predicate;

public interface SidebarAccess {
    interface Row { boolean hidden(); String name(); String points(); }
    interface Snapshot { String title(); List<? extends Row> rows(); }
    Snapshot current();
    void replacement(Predicate<Snapshot> replacement);
}
