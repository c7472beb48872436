/*
 * Chooses what a named profile carries for each module: the enabled flag, the exact keybind and
 * the settings its catalog row declares. Only modules named by the catalog are kept, so a profile
 * never touches a module that is not available here. Saving reads the live document, copies each
 * value so later live edits do not reach the file being written, and completes settings that were
 * never stored with the catalog default, so applying the profile later resets them as well.
 * Applying reads a profile file and takes only the values it holds.
 */
package neutron.core.module.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Selects the per-module values a named profile saves or applies. */
final class ProfileValues {
    private ProfileValues() {}

    /** Returns module name to a row with enabled, keybind and settings, in catalog order. */
    static Map<String, Object> select(Object modules, List<Map<String, Object>> catalog, boolean saving) {
        Map<String, Object> selected = new LinkedHashMap<String, Object>();
        if (!(modules instanceof Map)) return selected;
        for (Map<String, Object> row : catalog) {
            Object name = row.get("name");
            Object stored = ((Map<?, ?>) modules).get(name);
            if (!(name instanceof String) || !(stored instanceof Map)) continue;
            Map<?, ?> module = (Map<?, ?>) stored;
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            if (module.get("enabled") instanceof Boolean) values.put("enabled", module.get("enabled"));
            // A binding that is not an exact code is left out, so the saved file passes the
            // keybind check NamedProfiles.read applies.
            Integer keybind = StoredBinding.exactCode(module.get("keybind"));
            if (keybind != null) values.put("keybind", keybind);
            Object storedSettings = module.get("settings");
            Map<?, ?> current = storedSettings instanceof Map ? (Map<?, ?>) storedSettings
                    : Collections.emptyMap();
            Map<String, Object> settings = new LinkedHashMap<String, Object>();
            Object declared = row.get("settings");
            for (Object definition : declared instanceof List ? (List<?>) declared : Collections.emptyList()) {
                if (!(definition instanceof Map)) continue;
                Map<?, ?> setting = (Map<?, ?>) definition;
                Object key = setting.get("name");
                if (!(key instanceof String)) continue;
                if (current.containsKey(key)) settings.put((String) key, copy(current.get(key)));
                else if (saving && setting.containsKey("default")) settings.put((String) key, copy(setting.get("default")));
            }
            if (saving || storedSettings instanceof Map) values.put("settings", settings);
            selected.put((String) name, values);
        }
        return selected;
    }

    /** Deep copy of maps and lists; other values are immutable and shared. */
    private static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object item : (List<?>) value) copy.add(copy(item));
            return copy;
        }
        return value;
    }
}
