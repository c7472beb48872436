/*
 * Base class holding a setting's name, fixed default, current value, presentation and one change
 * listener. Subclasses override set to filter input but store through super.set, which is the only
 * place the value changes and the listener fires.
 */
package neutron.core.module.settings;

import java.util.Objects;

/**
 * A single configurable option on a module. Settings carry their own value
 * and know how to (de)serialize it for the JSON config.
 *
 * @param <T> the value type ({@link Boolean}, {@link Double}, {@link String},
 *            or {@link Integer} for colors and keys)
 */
public abstract class Setting<T> {
    private final String name;
    private final T defaultValue;
    private T value;
    private Runnable changeListener;
    private SettingDescriptor.Presentation presentation =
            SettingDescriptor.Presentation.DEFAULT;

    protected Setting(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() { return name; }

    public T get() { return value; }

    /** The value a fresh or reset profile starts from. */
    public final T defaultValue() { return defaultValue; }

    public final SettingDescriptor.Presentation presentation() { return presentation; }

    /**
     * Adds display metadata and field-local dependencies without affecting the
     * serialized setting identity or default.
     */
    public final void describe(SettingDescriptor.Presentation presentation) {
        // Null is rejected so SettingDescriptor can read presentation fields without checks.
        this.presentation = Objects.requireNonNull(presentation);
    }

    public void set(T value) {
        this.value = value;
        // Fires after every store, even when the new value equals the old one; StringSetting
        // avoids that by comparing first.
        if (changeListener != null) changeListener.run();
    }

    /**
     * Fires {@code listener} whenever the value is set through {@link #set}
     * (including on load).
     */
    public Setting<T> onChange(Runnable listener) {
        // Replaces any earlier listener rather than adding one, and returns this so it can be
        // chained after construction.
        this.changeListener = listener;
        return this;
    }

    public abstract Object toJson();

    public abstract void fromJson(Object json);
}
