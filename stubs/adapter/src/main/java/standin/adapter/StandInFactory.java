/*
 * Stand-in version adapter (provider), not a real one: the factory the core loads from the provider
 * jar embedded in the core jar. On 1.21.4 it opens a StandInAdapter over the stand-in game; on
 * 1.8.9 it is the LegacyLifecycle the core hands the session to, and only reports its start and
 * stop.
 */
package standin.adapter;

import neutron.spi.AdapterFactory;
import neutron.spi.Host;
import neutron.spi.LegacyLifecycle;
import neutron.spi.NameResolver;
import neutron.spi.Spi;
import neutron.spi.VersionAdapter;

public final class StandInFactory implements AdapterFactory, LegacyLifecycle {

    @Override
    public int spiVersion() {
        return Spi.VERSION;
    }

    @Override
    public VersionAdapter open(Host host, NameResolver names) throws Exception {
        return StandInAdapter.open(host);
    }

    @Override
    public void start(Host host, String migratedConfigJson) {
        System.out.println("[LegacyLifecycle] start " + host.releaseId() + " (" + host.namespace() + ") config "
                + migratedConfigJson);
    }

    @Override
    public void stop() {
        System.out.println("[LegacyLifecycle] stop");
    }
}
