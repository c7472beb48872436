/*
 * Base for ported modules. It keeps the adapter, its game access and a descriptor that names the
 * module and the port types it needs. It collects defaults through define, and its typed readers
 * fall back to those defaults when a setting is missing or has the wrong type. configure adopts
 * the caller's map and fills in the keys it lacks, so subclasses call define in their
 * constructors. port looks up an adapter feature and throws IllegalStateException when it is
 * absent.
 */
package neutron.core.portable.features.g2m2;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.GameAccess;
import neutron.spi.VersionAdapter;

/**
 * Shared lifecycle, ports and typed setting readers for ported modules.
 */
abstract class Feature implements PortableModule {
    final VersionAdapter adapter;
    final GameAccess game;
    final PortableModuleDescriptor descriptor;
    /**
     * Filled by define. Every typed reader falls back here, so a key read without ever being
     * defined has no fallback.
     */
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * Starts as an empty map so the readers work before configure, which replaces it with the
     * caller's own map.
     */
    Map<String, Object> settings = new LinkedHashMap<>();

    Feature(VersionAdapter adapter, String name, Class<?>... ports) {
        this.adapter = adapter;
        this.game = adapter.game();
        this.descriptor = PortableModuleDescriptor.forModule(name, ports);
    }

    @Override
    public final PortableModuleDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        this.settings = settings;
        // The caller's map is itself filled, so afterwards it holds every key defined so far; keys
        // defined later are reached only through the reader fallbacks.
        defaults.forEach(settings::putIfAbsent);
    }

    final void define(String key, Object value) {
        defaults.put(key, value);
    }

    final <T> T port(Class<T> type) {
        return adapter.feature(type)
                .orElseThrow(() -> new IllegalStateException("Missing " + type.getName()));
    }

    final boolean flag(String key) {
        Object value = settings.get(key);
        // Anything that is not a Boolean, including null, reads as the default.
        return value instanceof Boolean ? (boolean) value : (boolean) defaults.get(key);
    }

    final String string(String key, int maxLength) {
        Object value = settings.get(key);
        // length counts UTF-16 units. codePoints joins valid surrogate pairs, so only lone
        // surrogates and control characters send the read to the default.
        if (value instanceof String text && text.length() <= maxLength
                && text.codePoints().noneMatch(c -> Character.isISOControl(c) || c >= 0xd800 && c <= 0xdfff))
            return text;
        return (String) defaults.get(key);
    }

    /** Clamps the setting to the range and snaps it to the step grid starting at min. */
    final float number(String key, double min, double max, double step) {
        Object value = settings.get(key);
        double fallback = ((Number) defaults.get(key)).doubleValue();
        double candidate = value instanceof Number number ? number.doubleValue() : fallback;
        // NaN and infinities take the default instead of being clamped; the default is still
        // clamped and snapped like any value.
        double clamped = Double.isFinite(candidate)
                ? Math.max(min, Math.min(max, candidate))
                : fallback;
        // Example: Text Scale with min 0.5, step 0.05 and value 1.23 gives (1.23 - 0.5) / 0.05 =
        // 14.6, which rounds to 15, so 0.5 + 15 * 0.05 = 1.25.
        double snapped = min + Math.round((clamped - min) / step) * step;
        return (float) snapped;
    }

    final int binding(String key) {
        Object value = settings.get(key);
        // Fractional numbers truncate toward zero through intValue.
        return value instanceof Number number ? number.intValue() : ((Number) defaults.get(key)).intValue();
    }

    /** Reads a colour from a number or hex string, forcing it fully opaque. */
    final int color(String key) {
        Object value = settings.get(key);
        // Whatever alpha byte the number carried is replaced by 0xff.
        if (value instanceof Number number) return number.intValue() | 0xff000000;
        if (value instanceof String text) {
            try {
                // Example: "#ff8800" parses to 0xff8800 and becomes 0xffff8800. An unparsable
                // string falls through to the default, which is returned without forcing opacity.
                return Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16)
                        | 0xff000000;
            } catch (NumberFormatException ignored) {}
        }
        return ((Number) defaults.get(key)).intValue();
    }

    /** Scales a packed ARGB colour's alpha byte by a 0..1 opacity. */
    static int alpha(int color, float opacity) {
        // Example: 0x66000000 at opacity 0.5 gives round(102 * 0.5) = 51, so 0x33000000; the RGB
        // bits pass through unchanged.
        return Math.round((color >>> 24) * opacity) << 24 | color & 0xffffff;
    }
}
