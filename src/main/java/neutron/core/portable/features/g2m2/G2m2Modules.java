/*
 * Builds each G2m2 module against one adapter and registers it with the session in a fixed order.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

/** Registers the G2m2 modules. */
public final class G2m2Modules {
    private G2m2Modules() {}

    /** Adds every G2m2 module for this adapter to the session. */
    public static void register(PortableSession session, VersionAdapter adapter) {
        session.register(new Bedwars(adapter));
        session.register(new HypixelMod(adapter));
        session.register(new HypixelStats(adapter));
        session.register(new Inventory(adapter));
        session.register(new ItemTracker(adapter));
        session.register(new Markers(adapter));
        // The method reference is bound to this session, so each time the minimap calls it the
        // waypoints are read from the session at that moment, not copied here.
        session.register(new Minimap(adapter, session::visibleWaypoints));
        session.register(new MotionBlur(adapter));
    }
}
