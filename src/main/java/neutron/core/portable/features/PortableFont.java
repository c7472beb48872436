/*
 * Stores a font family from a settings map and applies it to the render backend only while
 * enabled. Disabling resets the backend to "Neutron".
 */
package neutron.core.portable.features;

import java.util.List;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.render.SystemFonts;
import neutron.spi.RenderBackend;

public final class PortableFont implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule("Font");
    private final RenderBackend renderer;
    private String family = "Neutron";
    private boolean enabled;

    public PortableFont(RenderBackend renderer) {
        this.renderer = renderer;
        // Load the system font list up front.
        SystemFonts.choices();
    }

    @Override public PortableModuleDescriptor descriptor() { return DESCRIPTOR; }

    @Override public void configure(Map<String, Object> settings) {
        Object selection = settings.get("Font Family");
        // A missing key or a non-string value resets the family to "Neutron".
        family = selection instanceof String ? (String) selection : "Neutron";
        // While disabled the family is only stored, and enable applies it later.
        if (enabled) renderer.textFamily(family);
    }

    @Override public List<String> settingChoices(String key, List<String> defaults) {
        return "Font Family".equals(key) ? SystemFonts.choices() : defaults;
    }

    @Override public void enable() {
        renderer.textFamily(family);
        enabled = true;
    }

    @Override public void disable() {
        // The flag is cleared first, so later configure calls store the family without reapplying
        // it.
        enabled = false;
        renderer.textFamily("Neutron");
    }
}
