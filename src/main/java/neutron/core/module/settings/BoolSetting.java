/*
 * Stores a Boolean, writes it as a JSON boolean, and ignores any loaded value of another type,
 * leaving the current value and listener untouched.
 */
package neutron.core.module.settings;

/** A simple on/off toggle. */
public final class BoolSetting extends Setting<Boolean> {
    public BoolSetting(String name, boolean defaultValue) { super(name, defaultValue); }

    public boolean isOn() { return get(); }

    public void toggle() { set(!get()); }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object value) {
        if (value instanceof Boolean) set((Boolean) value);
    }
}
