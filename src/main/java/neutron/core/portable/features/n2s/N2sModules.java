/*
 * Builds each built-in module from the version adapter and registers it with the session, one call
 * per module. Each optional bridge comes from adapter.feature and becomes null when this game
 * version lacks it, so every module constructor here must accept a null port. Some modules also
 * receive adapter.game(), and ScrollableTooltips takes the whole adapter.
 */
package neutron.core.portable.features.n2s;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ConsumableInventory;
import neutron.spi.port.FoodValues;
import neutron.spi.port.HealthIndicatorAccess;
import neutron.spi.port.MeleeObservation;
import neutron.spi.port.NametagAccess;
import neutron.spi.port.NicknameAccess;
import neutron.spi.port.PackOrganizerAccess;
import neutron.spi.port.PlaytimeAccess;
import neutron.spi.port.QuickplayAccess;
import neutron.spi.port.ScreenshotAccess;
import neutron.spi.port.SelectedPackAccess;
import neutron.spi.port.SidebarAccess;

/** Constructs the portable N2s modules with their optional version-owned bridges. */
public final class N2sModules {

    /**
     * There are no instances, so register is the only entry point.
     */
    private N2sModules() {}

    /** Registers the complete built-in N2s set in a fixed order. */
    public static void register(PortableSession session, VersionAdapter adapter) {
        // Call order is the session's registration order, so moving a line changes which module
        // registers earlier.
        session.register(new HealthIndicator(
                adapter.feature(HealthIndicatorAccess.class).orElse(null)));
        session.register(new Nametag(adapter.feature(NametagAccess.class).orElse(null)));
        session.register(new NickHider(adapter.game(),
                adapter.feature(NicknameAccess.class).orElse(null)));
        session.register(new PackDisplay(
                adapter.feature(SelectedPackAccess.class).orElse(null)));
        session.register(new PackOrganizer(
                adapter.feature(PackOrganizerAccess.class).orElse(null)));
        session.register(new Playtime(adapter.game(),
                adapter.feature(PlaytimeAccess.class).orElse(null)));
        session.register(new PotionCounter(adapter.game(),
                adapter.feature(ConsumableInventory.class).orElse(null)));
        // PvpInfo and ReachDisplay each look up MeleeObservation separately, so both get whatever
        // the adapter returns for that one type.
        session.register(new PvpInfo(
                adapter.feature(MeleeObservation.class).orElse(null)));
        session.register(new Quickplay(adapter.game(),
                adapter.feature(QuickplayAccess.class).orElse(null)));
        session.register(new ReachDisplay(
                adapter.feature(MeleeObservation.class).orElse(null)));
        session.register(new Saturation(
                adapter.feature(FoodValues.class).orElse(null)));
        session.register(new Scoreboard(adapter.feature(SidebarAccess.class).orElse(null)));
        session.register(new ScrollableTooltips(adapter));
        session.register(new Screenshot(adapter.game(),
                adapter.feature(ScreenshotAccess.class).orElse(null)));
    }
}
