/*
 * Holds the selected option as a string. A fixed array is checked at construction and on load,
 * while a supplier is asked again on every choices, getModes or cycle call, so its list may change
 * between calls; SettingDescriptor.of snapshots it through getModes.
 */
package neutron.core.module.settings;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** Cycles through a set of named string options, fixed or computed on demand. */
public final class ModeSetting extends Setting<String> {
    private final String[] modes;        // null for a dynamic mode list
    private final Supplier<List<String>> choices;

    public ModeSetting(String name, String[] modes, String defaultMode) {
        super(name, initialMode(modes, defaultMode));
        this.modes = modes;
        this.choices = null;
    }

    /**
     * A mode list computed at call time, for options whose alternatives are not
     * known when the module is built.
     */
    public ModeSetting(String name, Supplier<List<String>> choices,
                       String defaultMode) {
        // The default is stored as given, since the supplier is not consulted here.
        super(name, defaultMode);
        this.modes = null;
        this.choices = choices;
    }

    private static String initialMode(String[] modes, String defaultMode) {
        for (String mode : modes) if (mode.equals(defaultMode)) return mode;
        // An unlisted default falls back to the first mode, or "" for an empty array: {"A","B"}
        // with default "C" starts at "A".
        return modes.length == 0 ? "" : modes[0];
    }

    private boolean contains(String value) {
        for (String mode : modes) if (mode.equals(value)) return true;
        return false;
    }

    /** The current option list. */
    public List<String> choices() {
        return choices == null ? Arrays.asList(modes) : choices.get();
    }

    public String[] getModes() {
        return choices == null ? modes : choices.get().toArray(new String[0]);
    }

    public void cycle(int direction) {
        String[] modes = getModes();
        if (modes.length == 0) return;
        int idx = 0;
        for (int i = 0; i < modes.length; i++) if (modes[i].equals(get())) { idx = i; break; }
        // Adding the length keeps negative steps in range: index 0, direction -1, three modes
        // gives 2. An unlisted current value counts as index 0.
        idx = ((idx + direction) % modes.length + modes.length) % modes.length;
        set(modes[idx]);
    }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object value) {
        // A dynamic list is not validated here, so any saved string is accepted.
        if (value instanceof String && (choices != null || contains((String) value))) {
            set((String) value);
        }
    }
}
