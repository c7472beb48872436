/*
 * Loads one bundled JSON list of setting definitions at class initialization. That list is shared,
 * unmodifiable, as the settings of every package's menu row, and a name-to-default map is built
 * from it.
 */
package neutron.core.packages;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.module.config.Json;

/** Shared menu/runtime schema and defaults for every installed HUD package. */
public final class PackageHudSettings {
    /**
     * Initialized before the static block below, which reads it; a missing or invalid resource
     * fails class initialization.
     */
    private static final List<Map<String, Object>> SETTINGS = readSettings();
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    static {
        for (Map<String, Object> setting : SETTINGS) {
            // Each entry is expected to be a map with a string name; a duplicate name keeps the
            // later default.
            DEFAULTS.put((String) setting.get("name"), setting.get("default"));
        }
    }

    private PackageHudSettings() { }

    /**
     * Unknown names give null.
     */
    public static Object defaultValue(String name) { return DEFAULTS.get(name); }

    /** Builds the menu row for one installed HUD package. */
    public static Map<String, Object> menu(String name) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("category", PackageHudFeature.CATEGORY);
        row.put("description", PackageHudFeature.DESCRIPTION);
        row.put("settings", SETTINGS);
        return row;
    }

    /** Loads the bundled settings schema. */
    private static List<Map<String, Object>> readSettings() {
        java.io.InputStream input =
                PackageHudSettings.class.getResourceAsStream(
                        "/neutron/catalog/hud-package-settings.json");
        if (input == null) {
            throw new IllegalStateException("Missing bundled HUD package settings");
        }
        // The \A delimiter makes the whole stream one token; an empty resource would make next
        // throw NoSuchElementException.
        try (java.util.Scanner scanner = new java.util.Scanner(input, "UTF-8").useDelimiter("\\A")) {
            return Collections.unmodifiableList((List) Json.parse(scanner.next()));
        } catch (Json.ParseException error) {
            throw new IllegalStateException("Invalid bundled HUD package settings", error);
        }
    }
}
