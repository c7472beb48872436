/*
 * Registers a fixed list of feature factories with a session. Each Factory pairs a module
 * descriptor with a port type and a constructor for the Feature. Binding looks the port up on the
 * VersionAdapter and throws IllegalStateException when the adapter does not offer it. register
 * adds a proxy module to the session that creates its Feature on the first configure call and
 * forwards every later lifecycle call to it. open instead binds a fresh Feature on every call.
 */
package neutron.core.portable.features.a2f;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import neutron.core.adapter.session.PortableFeatureFactory;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.PortableSession;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.VersionAdapter;

public final class A2fFeatures {
    private A2fFeatures() {}

    public static void register(PortableSession session, VersionAdapter adapter) {
        // Each factory registers its own proxy module, in the order listed here.
        for (Factory<?> factory : new Factory<?>[] {new ActionBarFactory(), new AudioSubtitlesFactory(), new BossbarFactory(), new ComboFactory(), new CooldownsFactory(), new DayCounterFactory(), new DebugRowsFactory(), new FastUseFactory(), new FovFactory(), new FreelookFactory(), new FullbrightFactory()}) factory.register(session, adapter);
    }

    public abstract static class Factory<T> implements PortableFeatureFactory {
        private final Class<T> port;
        private final PortableModuleDescriptor descriptor;
        private final BiFunction<T, VersionAdapter, Feature> create;

        Factory(String name, Class<T> port, BiFunction<T, VersionAdapter, Feature> create, Object unused) {
            this.port = port; this.descriptor = PortableModuleDescriptor.forModule(name, port); this.create = create;
        }

        @Override public final PortableModuleDescriptor descriptor() { return descriptor; }

        @Override public final PortableModule open(Host host, VersionAdapter adapter) { return bind(adapter); }

        private Feature bind(VersionAdapter adapter) {
            // The port implementation from the adapter and the adapter itself are handed to the
            // constructor function.
            return create.apply(adapter.feature(port).orElseThrow(() -> new IllegalStateException("Missing port: " + port.getName())), adapter);
        }

        private void register(PortableSession session, VersionAdapter adapter) {
            session.register(new PortableModule() {
                // Stays null until the first configure, so enable, disable, hudPlacements, hud and
                // tick need configure to have run first.
                private Feature module;

                @Override public PortableModuleDescriptor descriptor() { return Factory.this.descriptor; }

                @Override public void configure(Map<String, Object> settings) {
                    // Bound only once; later configure calls reuse the same Feature and just pass
                    // it the new settings.
                    if (module == null) module = Factory.this.bind(adapter);
                    module.configure(settings);
                }

                @Override public void enable() { module.enable(); }

                @Override public void disable() { module.disable(); }

                @Override public List<HudPlacement> hudPlacements() { return module.hudPlacements(); }

                @Override public void hud(Canvas canvas, Frame frame) { module.hud(canvas, frame); }

                @Override public void tick() { module.tick(); }
            });
        }
    }
}
