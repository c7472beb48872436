/*
 * Presents a portable module to menu code as a name, a category, availability, an enable state and
 * settings. bind adapts a descriptor plus callbacks. The unavailable reason is fixed at bind time,
 * but the enable state and settings are read through the suppliers on every call, so they track
 * current values. The defaults give an empty description, definitions filtered from the settings,
 * visibility tied to availability, and no HUD parts.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;

/** Menu-facing view of a portable module. */
public interface MenuModule {
    /** Binds a descriptor to menu callbacks, resolving its unavailable reason once. */
    static MenuModule bind(PortableModuleDescriptor descriptor, String category, String release,
                           VersionAdapter adapter, BooleanSupplier enabled, Consumer<Boolean> setEnabled,
                           Supplier<List<MenuSetting<?>>> settings) {
        // Computed once here, so later changes are not seen by unavailableReason.
        String reason = descriptor.unavailableReason(release, adapter);
        return new MenuModule() {
            @Override
            public String name() {
                return descriptor.name();
            }

            @Override
            public String category() {
                return category;
            }

            @Override
            public String unavailableReason() {
                return reason;
            }

            @Override
            public boolean enabled() {
                return enabled.getAsBoolean();
            }

            @Override
            public void setEnabled(boolean value) {
                setEnabled.accept(value);
            }

            @Override
            public List<MenuSetting<?>> settings() {
                // The list is fetched fresh on each call, so two calls may return different lists.
                return settings.get();
            }
        };
    }

    String name();
    String category();
    default String description() {
        return "";
    }
    String unavailableReason();
    boolean enabled();
    void setEnabled(boolean value);
    List<MenuSetting<?>> settings();

    /** Descriptors of those menu settings that define one. */
    default List<SettingDescriptor> settingDefinitions() {
        // Settings whose definition is null are skipped, and the order follows settings().
        List<SettingDescriptor> out = new ArrayList<>();
        for (MenuSetting<?> setting : settings()) {
            if (setting.definition() != null) out.add(setting.definition());
        }
        return out;
    }

    /** By default every setting is visible while the module is available. */
    default boolean settingVisible(SettingDescriptor setting) {
        // A null reason means the module is available; the setting argument is not consulted.
        return unavailableReason() == null;
    }

    /** Editable HUD parts; none by default. */
    default List<HudPlacement> hudParts() {
        return Collections.emptyList();
    }
}
