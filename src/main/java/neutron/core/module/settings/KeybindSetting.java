/*
 * Holds an integer key code; SettingDescriptor.of reads allowsMouse to mark the descriptor, and
 * defaultKey returns the value the setting was built with.
 */
package neutron.core.module.settings;

/**
 * A key setting stored as a key code. The default value is remembered so it
 * can be reset. Mouse buttons are opt-in.
 */
public final class KeybindSetting extends Setting<Integer> {
    private final int defaultKey;
    private final boolean allowMouse;

    public KeybindSetting(String name, int defaultKey) { this(name, defaultKey, false); }

    public KeybindSetting(String name, int defaultKey, boolean allowMouse) {
        super(name, defaultKey);
        this.defaultKey = defaultKey;
        this.allowMouse = allowMouse;
    }

    public int defaultKey() { return defaultKey; }

    /** Whether capture may store a mouse button code. */
    public boolean allowsMouse() { return allowMouse; }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object value) {
        // intValue truncates fractions and non-numeric input is ignored; the code is not checked
        // against any key range.
        if (value instanceof Number) set(((Number) value).intValue());
    }
}
