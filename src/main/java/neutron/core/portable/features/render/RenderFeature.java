/*
 * Base for render modules that builds the module descriptor once in the constructor and offers
 * static helpers for reading typed values from a settings map. Each helper writes its fallback
 * into the map when the key is absent.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;

/** Shared setting reads and one-time descriptor construction. */
abstract class RenderFeature implements PortableModule {

    private final PortableModuleDescriptor descriptor;

    RenderFeature(String name, Class<?>... ports) {
        this.descriptor = PortableModuleDescriptor.forModule(name, ports);
    }

    @Override
    public final PortableModuleDescriptor descriptor() {
        return descriptor;
    }

    static boolean flag(Map<String, Object> settings, String key, boolean fallback) {
        // computeIfAbsent stores the fallback, so the map must be mutable and a missing key is
        // persisted after the first read.
        Object value = settings.computeIfAbsent(key, k -> fallback);
        return value instanceof Boolean b ? b : fallback;
    }

    static float number(Map<String, Object> settings, String key,
                              double min, double max, double step, double fallback) {
        Object value = settings.computeIfAbsent(key, k -> fallback);
        double n = value instanceof Number number ? number.doubleValue() : fallback;
        if (!Double.isFinite(n)) n = fallback;
        // The value is clamped first, then snapped to the step grid measured from min. Example:
        // min 0, step .1, value 1.26 gives round(12.6) = 13, which returns 1.3.
        n = Math.min(max, Math.max(min, n));
        return (float) (min + Math.round((n - min) / step) * step);
    }

    static int color(Map<String, Object> settings) {
        return color(settings, "Color", 0xFFFFFFFF);
    }

    static int color(Map<String, Object> settings, String key, int fallbackRgb) {
        Object value = settings.computeIfAbsent(key, k -> 0xFF000000 | fallbackRgb);
        // The alpha byte is always forced to opaque, whether the value is a number, a hex string
        // with or without a leading #, or the fallback.
        if (value instanceof Number number) return 0xFF000000 | number.intValue();
        if (value instanceof String text) {
            try {
                return 0xFF000000 | Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16);
            } catch (NumberFormatException ignored) {
                // Not a hex color; use the fallback below.
            }
        }
        return 0xFF000000 | fallbackRgb;
    }
}
