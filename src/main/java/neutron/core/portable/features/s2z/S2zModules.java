/*
 * Builds one instance of each module in this package against a shared VersionAdapter and registers
 * them with a session, in the listed order.
 */
package neutron.core.portable.features.s2z;

import java.util.Arrays;
import java.util.List;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

/** Registers this package's modules. */
public final class S2zModules {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private S2zModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
        for (Feature module : modules(adapter)) session.register(module);
    }

    /** Creates one instance of each module. */
    static List<Feature> modules(VersionAdapter adapter) {
        // Every call creates fresh module objects, so calling register twice would hand the
        // session a second set of instances. The returned list is fixed-size.
        return Arrays.asList(
                new HeightLimit(adapter),
                new ShinyPotsModule(adapter),
                new SkyblockModule(adapter),
                new SnaplookModule(adapter),
                new SoundChangerModule(adapter),
                new StopwatchModule(adapter),
                new TabModule(adapter),
                new TeamViewModule(adapter),
                new TierTaggerModule(adapter),
                new TimeChangerModule(adapter),
                new TitlesModule(adapter),
                new TntCountdownModule(adapter),
                new ToggleSprintModule(adapter),
                new ViewAnglesModule(adapter),
                new WailaModule(adapter),
                new WaypointsModule(adapter),
                new WeatherChangerModule(adapter),
                new WorldEditCui(adapter));
    }
}
