/*
 * Builds a one-row catalog for a module "Zoom" with settings Speed and Size, plus a saved module
 * map holding Zoom and a module "Gone" that the catalog lacks. ProfileValues.select is expected to
 * drop modules outside the catalog and to turn the stored BigDecimal keybind into an int. With its
 * flag true it completes saved settings from catalog defaults and drops unknown ones. With the
 * flag false and no saved settings, no settings entry appears.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProfileValuesTest {
    @Test
    void keepsCatalogModulesAndCompletesSavedSettings() {
        Map<String, Object> speed = new LinkedHashMap<>();
        speed.put("name", "Speed");
        speed.put("default", 1);
        // Size is a copy of Speed with only the name changed, so it also has default 1.
        Map<String, Object> size = new LinkedHashMap<>(speed);
        size.put("name", "Size");
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", "Zoom");
        row.put("settings", Arrays.asList(speed, size));
        List<Map<String, Object>> catalog = Collections.singletonList(row);

        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("Speed", 3);
        settings.put("Unknown", 9);
        Map<String, Object> zoom = new LinkedHashMap<>();
        zoom.put("enabled", true);
        // 46.0 has a fractional scale but an exact int value, so it should come back as the int
        // 46.
        zoom.put("keybind", new BigDecimal("46.0"));
        zoom.put("settings", settings);
        Map<String, Object> modules = new LinkedHashMap<>();
        modules.put("Zoom", zoom);
        // Gone is a shallow copy of zoom made before the later removal, and select is expected to
        // drop it as unknown.
        modules.put("Gone", new LinkedHashMap<>(zoom));

        // Traced: Speed keeps its saved 3, Size is absent and takes its catalog default 1, and
        // Unknown matches no catalog setting, so it is left out.
        Map<String, Object> saved = ProfileValues.select(modules, catalog, true);
        assertEquals(Collections.singleton("Zoom"), saved.keySet());
        Map<?, ?> savedZoom = (Map<?, ?>) saved.get("Zoom");
        assertEquals(46, savedZoom.get("keybind"));
        assertEquals(true, savedZoom.get("enabled"));
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("Speed", 3);
        expected.put("Size", 1);
        assertEquals(expected, savedZoom.get("settings"));

        zoom.remove("settings");
        // With zoom's settings removed and the flag false, select does not build a settings map
        // from the defaults.
        assertFalse(((Map<?, ?>) ProfileValues.select(modules, catalog, false).get("Zoom")).containsKey("settings"));
    }
}
