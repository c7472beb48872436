/*
 * Base for configurable features: subclasses declare defaults with define, and configure adopts
 * the caller's settings map, filling in any missing keys. Typed accessors read a setting and fall
 * back to its default when the stored value has the wrong type or fails validation. Until
 * configure runs, settings is the defaults map itself.
 */
package neutron.core.portable.features.a2f;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;

abstract class Feature implements PortableModule {
    private final PortableModuleDescriptor descriptor;
    final Map<String, Object> defaults = new LinkedHashMap<>();
    Map<String, Object> settings = defaults;

    Feature(String name, Class<?> port) { this.descriptor = PortableModuleDescriptor.forModule(name, port); }

    @Override public final PortableModuleDescriptor descriptor() { return descriptor; }

    @Override public void configure(Map<String, Object> values) {
        // The caller's map is kept and filled in place, so the caller sees the added defaults and
        // later edits to it are read directly.
        settings = values; defaults.forEach(settings::putIfAbsent);
    }

    final void define(String key, Object value) { defaults.put(key, value); }

    final boolean on(String key) {
        Object value = settings.get(key);
        return (Boolean) (value instanceof Boolean ? value : defaults.get(key));
    }

    final String string(String key) {
        Object value = settings.get(key);
        if (!(value instanceof String text)) return (String) defaults.get(key);
        var limit = "Text Format".equals(key) ? 96 : 48;
        // Text Format may be 96 characters and other keys 48; longer text, control characters or
        // surrogate code points fall back to the default.
        if (text.length() > limit || text.codePoints().anyMatch(cp -> Character.isISOControl(cp) || cp >= 0xD800 && cp <= 0xDFFF)) return (String) defaults.get(key);
        return text;
    }

    final float number(String key, double min, double max, double step) {
        Object value = settings.get(key);
        double number = value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
        if (!Double.isFinite(number)) number = ((Number) defaults.get(key)).doubleValue();
        number = Math.max(min, Math.min(max, number));
        // The value is clamped, then snapped to the step grid counted from min. For example, min
        // 0.5, step 0.05 and value 1.23 give 0.5 + round(14.6) × 0.05 = 1.25. The outer min stops
        // rounding from pushing past max.
        return (float) Math.min(max, min + Math.round((number - min) / step) * step);
    }

    final int color(String key) {
        Object value = settings.get(key);
        // Alpha is always forced opaque. Strings are read as hex with an optional leading #, so
        // "#FF8000" gives 0xFFFF8000; unparsable text uses the default.
        if (value instanceof Number number) return 0xFF000000 | number.intValue();
        if (value instanceof String text) try { return 0xFF000000 | Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16); }
            catch (NumberFormatException ignored) {}
        return 0xFF000000 | ((Number) defaults.get(key)).intValue();
    }
}
