/*
 * Base for portable features that holds the version adapter and game access, a registry of named
 * settings with their JSON defaults, and the last applied values map. Subclasses register settings
 * during construction; configure later resets each one to its default and then applies any value
 * present in the incoming map.
 */
package neutron.core.portable.features.s2z;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.module.settings.Setting;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameAccess;
import neutron.spi.VersionAdapter;

/** Shared settings and descriptor handling for portable features. */
abstract class Feature implements PortableModule {
    final VersionAdapter adapter;
    final GameAccess game;
    final Map<String, Object> defaults = new LinkedHashMap<>();
    private final PortableModuleDescriptor descriptor;
    private final Map<String, Setting<?>> definitions = new LinkedHashMap<>();
    Map<String, Object> values = new LinkedHashMap<>();

    Feature(VersionAdapter target, String name, Class<?>... requirements) {
        adapter = target;
        game = target.game();
        descriptor = PortableModuleDescriptor.forModule(name, requirements);
    }

    final <S extends Setting<?>> S register(S setting) {
        // A later setting with the same name replaces the earlier one in both maps.
        definitions.put(setting.getName(), setting);
        defaults.put(setting.getName(), setting.toJson());
        return setting;
    }

    final <T> T port(Class<T> type) {
        // Unlike optional ports, a missing required port fails immediately, with the type name as
        // the exception message.
        return adapter.feature(type).orElseThrow(() -> new IllegalStateException(type.getName()));
    }

    @Override
    public final PortableModuleDescriptor descriptor() { return descriptor; }

    @Override
    public void configure(Map<String, Object> settings) {
        // The given map is kept by reference, not copied.
        values = settings;
        for (Setting<?> setting : definitions.values()) {
            String name = setting.getName();
            // Resetting to the default first means a key that disappears from the map reverts its
            // setting instead of keeping the previous value.
            setting.fromJson(defaults.get(name));
            if (settings.containsKey(name)) setting.fromJson(settings.get(name));
        }
    }
}
