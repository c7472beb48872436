/*
 * Holds a module's descriptor plus a map of declared defaults, and reads typed, range-checked
 * settings from it. Subclasses call define while they are being built. Until configure installs
 * the caller's map, settings is the defaults map itself, so every read returns a declared value.
 * Each accessor answers bad input with the declared default instead of throwing.
 */
package neutron.core.portable.features.n2s;

import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;

/** The portable lifecycle and validated settings reserved by one module. */
abstract class Feature implements PortableModule {

    private final PortableModuleDescriptor descriptor;
    final Map<String, Object> defaults = new LinkedHashMap<>();
    /**
     * Points at the same map as defaults until configure swaps in the supplied map.
     */
    Map<String, Object> settings = defaults;

    Feature(String hyphenId, Class<?> portInterface) {
        descriptor = PortableModuleDescriptor.forModule(hyphenId, portInterface);
    }

    @Override
    public final PortableModuleDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        this.settings = settings;
        // Only missing keys are filled, into the caller's own map, so stored values win and the
        // caller's map gains the defaults.
        defaults.forEach(this.settings::putIfAbsent);
    }

    final void define(String key, Object value) {
        defaults.put(key, value);
    }

    final boolean on(String key) {
        Object value = settings.get(key);
        return value instanceof Boolean flag ? flag : (Boolean) defaults.get(key);
    }

    final String string(String key) {
        Object value = settings.get(key);
        if (!(value instanceof String text)) return (String) defaults.get(key);
        // Length counts UTF-16 chars, so a 49-char Label is over the 48 limit and yields the
        // default. Because codePoints joins valid surrogate pairs, only unpaired surrogates fall
        // in the surrogate range.
        int limit = "Nickname".equals(key) ? 128 : "Text Format".equals(key) ? 96 : 48;
        if (text.length() > limit
                || text.codePoints().anyMatch(c -> Character.isISOControl(c)
                        || c >= Character.MIN_SURROGATE && c <= Character.MAX_SURROGATE)) {
            return (String) defaults.get(key);
        }
        return text;
    }

    final float number(String key, double min, double max, double step) {
        Object value = settings.get(key);
        double number = value instanceof Number n ? n.doubleValue() : Double.NaN;
        if (!Double.isFinite(number)) number = ((Number) defaults.get(key)).doubleValue();
        number = Math.max(min, Math.min(max, number));
        // The value snaps to the step grid measured from min, and the outer cap catches rounding
        // past max. For example, min 0, max 1, step .4 and value 1 give round(2.5)=3, which is
        // 1.2, capped to 1.
        return (float) Math.min(max, min + Math.round((number - min) / step) * step);
    }

    final int color(String key) {
        Object value = settings.get(key);
        // The top byte is always forced opaque, so any alpha in the stored value is discarded.
        if (value instanceof Number number) return 0xFF000000 | number.intValue();
        if (value instanceof String text) {
            try {
                // "#1A2B3C" gives 0xFF1A2B3C, and eight hex digits have their alpha replaced.
                return 0xFF000000
                        | Integer.parseUnsignedInt(text.startsWith("#") ? text.substring(1) : text, 16);
            } catch (NumberFormatException ignored) {
                // Falls back to the default below.
            }
        }
        return 0xFF000000 | ((Number) defaults.get(key)).intValue();
    }
}
