/*
 * Holds the module list's filter mode, the favourite module names and the search-in-settings
 * switch. It answers whether a module passes the filter and builds the labels and hints shown for
 * it, while load and save move this state to and from a string-keyed map.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.settings.BoolSetting;

/** State and query policy for the shared module view. */
public final class ModuleFilters
{
    public enum Mode
    {
        ALL("All"),
        ENABLED("Enabled"),
        FAVORITES("Favorites");

        public final String label;

        Mode(String label)
        {
            this.label = label;
        }
    }

    /**
     * Insertion-ordered and free of duplicates, so saved favourites keep their order.
     */
    private final Set<String> favorites = new LinkedHashSet<>();
    private Mode mode = Mode.ALL;
    public final BoolSetting searchSettings = new BoolSetting("Search module settings", true);

    public Mode mode()
    {
        return mode;
    }

    public boolean favorite(String name)
    {
        return favorites.contains(name);
    }

    public String searchHint(float width)
    {
        if (searchSettings.isOn())
        {
            return width < 155.0F ? "Search" : "Search modules and settings";
        }
        return width < 84.0F ? "Filter" : "Filter modules";
    }

    /**
     * Matches display labels rather than enum names and never returns ALL, so "All" and unknown
     * labels give null.
     */
    public static Mode named(String label)
    {
        if (Mode.ENABLED.label.equals(label)) return Mode.ENABLED;
        if (Mode.FAVORITES.label.equals(label)) return Mode.FAVORITES;
        return null;
    }

    public String label(String category)
    {
        if (mode == Mode.ALL) return category == null ? "All categories" : category;
        return category == null ? mode.label : mode.label + " \u00b7 " + category;
    }

    public void toggleFilter(Mode value)
    {
        // Choosing the active mode again returns to ALL.
        mode = mode == value ? Mode.ALL : value;
    }

    public void toggleFavorite(String name)
    {
        // remove returns false when the name was absent, and the name is then added, so each call
        // flips membership.
        if (!favorites.remove(name)) favorites.add(name);
    }

    public boolean matches(String name, boolean enabled)
    {
        return mode == Mode.ALL || (mode == Mode.ENABLED ? enabled : favorite(name));
    }

    public void load(Map<?, ?> gui)
    {
        // A missing key leaves search enabled; only an explicit false turns it off.
        searchSettings.set(!Boolean.FALSE.equals(gui.get("includeSettingsInSearch")));
        favorites.clear();
        final Object saved = gui.get("favoriteModules");
        if (saved instanceof List)
        {
            for (Object name : (List<?>) saved)
            {
                // Non-string and empty entries are skipped.
                if (name instanceof String && !((String) name).isEmpty()) favorites.add((String) name);
            }
        }
        mode = Mode.ALL;
        final Object savedMode = gui.get("moduleFilter");
        for (Mode candidate : Mode.values())
        {
            // Compared with enum names as written by save; an unknown or missing value leaves ALL.
            if (candidate.name().equals(savedMode)) mode = candidate;
        }
    }

    public void save(Map<String, Object> gui)
    {
        // Each key is written only when it differs from its default or is already present, so a
        // map that never held these settings stays free of them.
        if (!searchSettings.isOn() || gui.containsKey("includeSettingsInSearch"))
        {
            gui.put("includeSettingsInSearch", searchSettings.get());
        }
        if (!favorites.isEmpty() || gui.containsKey("favoriteModules"))
        {
            gui.put("favoriteModules", new ArrayList<Object>(favorites));
        }
        if (mode != Mode.ALL || gui.containsKey("moduleFilter"))
        {
            gui.put("moduleFilter", mode.name());
        }
    }
}
