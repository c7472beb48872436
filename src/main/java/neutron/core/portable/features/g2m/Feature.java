/*
 * Gives G2M modules a shared base holding the adapter, its implementation of the primary port, a
 * descriptor listing every port class, and typed settings readers. Subclass constructors call
 * define to record defaults. configure later swaps in the live map and copies missing defaults
 * into it. Each reader validates by type and range and falls back to the defaults map when a
 * stored value is unusable.
 */
package neutron.core.portable.features.g2m;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;

/** Shared adapter and settings access for the portable G2M modules. */
abstract class Feature<T> implements PortableModule {
    final T port;
    final VersionAdapter adapter;
    private final PortableModuleDescriptor descriptor;
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * Until configure runs, reads go to the defaults themselves.
     */
    Map<String, Object> settings = defaults;

    Feature(String name, VersionAdapter adapter, Class<T> primary, Class<?>... more) {
        this.adapter = adapter;
        // Null when the adapter offers no implementation of the primary port.
        port = adapter.feature(primary).orElse(null);
        Class<?>[] ports = new Class<?>[1 + more.length];
        ports[0] = primary;
        System.arraycopy(more, 0, ports, 1, more.length);
        descriptor = PortableModuleDescriptor.forModule(name, ports);
    }

    @Override public final PortableModuleDescriptor descriptor() { return descriptor; }

    /** Records the default used when the settings omit a key or hold an invalid value. */
    final void define(String key, Object value) { defaults.put(key, value); }

    @Override public void configure(Map<String, Object> settings) {
        this.settings = settings;
        // This writes into the caller's map, so defaults defined after configure are not copied
        // into it.
        defaults.forEach(settings::putIfAbsent);
    }

    final boolean flag(String key) {
        Object value = settings.get(key);
        return value instanceof Boolean ? (Boolean) value : (Boolean) defaults.get(key);
    }

    final String string(String key) {
        Object value = settings.get(key);
        if (value instanceof String) {
            String text = (String) value;
            int limit = "Text Format".equals(key) ? 96 : 48;
            // Rejects text over 48 characters, or 96 for Text Format, and text with control
            // characters or an unpaired surrogate; codePoints joins valid pairs into one
            // supplementary code point.
            if (text.length() <= limit && text.codePoints().noneMatch(
                        c -> Character.isISOControl(c) || (c >= 0xD800 && c <= 0xDFFF)))
                return text;
        }
        return (String) defaults.get(key);
    }

    final double number(String key, double min, double max, double step) {
        Object value = settings.get(key);
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()))
            value = defaults.get(key);
        double clamped = Math.min(max, Math.max(min, ((Number) value).doubleValue()));
        return min + Math.round((clamped - min) / step) * step;
    }

    final int integer(String key, int min, int max) {
        return (int) number(key, min, max, 1.0D);
    }

    final int color(String key) {
        Object value = settings.get(key);
        // Alpha is forced opaque, so 0x336699 becomes 0xFF336699; an unparsable string or another
        // type falls back to the default.
        if (value instanceof Number) return ((Number) value).intValue() | 0xFF00_0000;
        if (value instanceof String) {
            String text = (String) value;
            try {
                return Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16)
                    | 0xFF00_0000;
            } catch (NumberFormatException ignored) {
            }
        }
        return (Integer) defaults.get(key);
    }
}
