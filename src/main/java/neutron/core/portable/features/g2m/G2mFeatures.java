/*
 * Adds one instance of each G2M feature module, all sharing the given adapter, to the session in
 * this order, whether or not the adapter supports each module's ports.
 */
package neutron.core.portable.features.g2m;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

/** Registers the G2M features with a session. */
public final class G2mFeatures {
    private G2mFeatures() {}

    public static void register(PortableSession session, VersionAdapter adapter) {
        session.register(new Glint(adapter));
        session.register(new GuiScale(adapter));
        session.register(new HitColor(adapter));
        session.register(new HorseStats(adapter));
        session.register(new ItemCounter(adapter));
        session.register(new KillSounds(adapter));
        session.register(new KnockbackTrainer(adapter));
        session.register(new Momentum(adapter));
        session.register(new MumbleLink(adapter));
    }
}
