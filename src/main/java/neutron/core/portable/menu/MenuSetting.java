/*
 * Adapts one editable value to the shared settings menu. Static factories capture a kind, a name
 * and read and write closures, and local converts a Setting through its SettingDescriptor. Every
 * read goes through readValue, which normalizes the raw value for the kind and falls back first to
 * the descriptor default and then to a fixed value per kind, so drawing code never sees null or a
 * wrong type. Every edit funnels through update, which skips writing an unchanged value and
 * otherwise reports whether the write predicate accepted it. Package code calls display, fraction
 * and choices to draw, then toggle, cycle, slide, commit, choose or reset on input.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;

/**
 * Framework-neutral view model for one module setting. Controllers can wrap a
 * {@link Setting} or supply custom closures when reads and writes do not map
 * to a single {@link Setting}.
 */
public final class MenuSetting<T>
{
    /**
     * Records which factory built the instance, and so which fields, normalization rule and
     * fallback value apply.
     */
    enum Kind
    {
        TOGGLE, MODE, NUMBER, TEXT, COLOR, KEY
    }

    final Kind kind;
    final String name;
    /**
     * Normalized view of source; package code reads through this rather than through source, so
     * the fallbacks always apply.
     */
    final Supplier<T> read;

    /**
     * Raw caller-supplied getter, which may return null or a value of the wrong type.
     */
    private final Supplier<T> source;

    /**
     * Returns false when a write is rejected; factories that take a Consumer wrap it with accept,
     * so those writes always report success.
     */
    private final Predicate<T> write;
    /**
     * Evaluated on each call to choices, and stays empty for every kind except MODE.
     */
    private Supplier<List<T>> options = Collections::emptyList;
    /**
     * min, max and step are only set for NUMBER; for other kinds they stay 0.
     */
    double min;
    double max;
    double step;
    boolean secret;
    boolean mouse;
    /**
     * Maximum input length: the TEXT limit, or 7 for COLOR, which is the length of the "#RRGGBB"
     * text that display produces.
     */
    int limit;
    private IntFunction<String> keyName;
    /**
     * Optional metadata; when it is null the label is the plain name, there is no default and
     * reset is unavailable.
     */
    private SettingDescriptor definition;

    private MenuSetting(Kind kind, String name, Supplier<T> read, Predicate<T> write)
    {
        this.kind = kind;
        this.name = name;
        this.source = read;
        // read is bound to readValue here, so the fields that method uses (definition, options,
        // min, max) can still be set after construction by the factories and definedBy.
        this.read = this::readValue;
        this.write = write;
    }

    public static MenuSetting<Boolean> toggle(String name, Supplier<Boolean> read, Consumer<Boolean> write)
    {
        return new MenuSetting<>(Kind.TOGGLE, name, read, accept(write));
    }

    public static MenuSetting<String> mode(String name, List<String> options, Supplier<String> read, Consumer<String> write)
    {
        // Copies the list once, so later changes to the caller's list do not alter the choices;
        // dynamicMode instead asks its supplier on every call.
        final List<String> snapshot = Collections.unmodifiableList(new ArrayList<>(options));
        return dynamicMode(name, () -> snapshot, read, write);
    }

    public static MenuSetting<String> dynamicMode(String name, Supplier<List<String>> options, Supplier<String> read,
            Consumer<String> write)
    {
        MenuSetting<String> setting = new MenuSetting<>(Kind.MODE, name, read, accept(write));
        setting.options = options;
        return setting;
    }

    public static MenuSetting<Double> number(String name, double min, double max, double step,
                                             Supplier<Double> read, Consumer<Double> write)
    {
        // A non-finite bound or step, an inverted range or a non-positive step
        // would break slider and text input math.
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max
                || !Double.isFinite(step) || step <= 0.0D)
        {
            throw new IllegalArgumentException("Invalid slider range for " + name);
        }
        final MenuSetting<Double> setting = new MenuSetting<>(Kind.NUMBER, name, read, accept(write));
        setting.min = min;
        setting.max = max;
        setting.step = step;
        return setting;
    }

    public static MenuSetting<String> text(String name, int max, boolean secret,
                                           Supplier<String> read, Predicate<String> trySet)
    {
        // trySet is kept as the write predicate, so a rejected string makes commit return false.
        final MenuSetting<String> setting = new MenuSetting<>(Kind.TEXT, name, read, trySet);
        setting.limit = max;
        setting.secret = secret;
        return setting;
    }

    public static MenuSetting<Integer> color(String name, Supplier<Integer> read, Consumer<Integer> write)
    {
        final MenuSetting<Integer> setting = new MenuSetting<>(Kind.COLOR, name, read, accept(write));
        setting.limit = 7;
        return setting;
    }

    public static MenuSetting<Integer> key(String name, boolean mouse, IntFunction<String> keyName,
                                           Supplier<Integer> read, Consumer<Integer> write)
    {
        final MenuSetting<Integer> setting = new MenuSetting<>(Kind.KEY, name, read, accept(write));
        setting.mouse = mouse;
        setting.keyName = keyName;
        return setting;
    }

    /**
     * Projects a local setting into the shared settings UI model while
     * retaining its declared metadata.
     */
    public static MenuSetting<?> local(Setting<?> state, IntFunction<String> keyName)
    {
        // The descriptor's kind chooses the branch, and each branch casts state to the matching
        // class, so a descriptor kind that disagrees with the setting's class fails with
        // ClassCastException.
        final SettingDescriptor definition = SettingDescriptor.of(state);
        final String name = definition.key;
        switch (definition.kind)
        {
            case TOGGLE:
            {
                final BoolSetting setting = (BoolSetting) state;
                return toggle(name, setting::get, setting::set).definedBy(definition);
            }
            case MODE:
            {
                final ModeSetting setting = (ModeSetting) state;
                return dynamicMode(name, setting::choices, setting::get, setting::set).definedBy(definition);
            }
            case NUMBER:
            {
                final NumberSetting setting = (NumberSetting) state;
                // The slider range comes from the descriptor rather than the NumberSetting, and it
                // still passes through number's range checks.
                return number(name, definition.range.min, definition.range.max, definition.range.step,
                        setting::get, setting::set).definedBy(definition);
            }
            case COLOR:
            {
                final ColorSetting setting = (ColorSetting) state;
                return color(name, setting::get, setting::set).definedBy(definition);
            }
            case KEY:
            {
                final KeybindSetting setting = (KeybindSetting) state;
                // keyName is only used in this branch; the other kinds ignore it.
                return key(name, definition.allowMouse, keyName, setting::get, setting::set).definedBy(definition);
            }
            case TEXT:
            {
                final StringSetting setting = (StringSetting) state;
                return text(name, definition.text.maxLength, definition.text.secret,
                        setting::get, setting::trySet).definedBy(definition);
            }
            default:
                throw new AssertionError(definition.kind);
        }
    }

    public static MenuSetting<Integer> moduleKey(IntFunction<String> keyName, Supplier<Integer> read,
            Consumer<Integer> write, int defaultKey)
    {
        // The KeybindSetting is built only to derive a descriptor with its label and defaultKey;
        // the value itself is read and written through the caller's closures, and mouse buttons
        // are not offered.
        final KeybindSetting declaration = new KeybindSetting("Module keybind", defaultKey);
        return key(declaration.getName(), false, keyName, read, write)
                .definedBy(SettingDescriptor.of(declaration));
    }

    public MenuSetting<T> definedBy(SettingDescriptor definition)
    {
        // Rejects null and returns this so it can be chained onto a factory call; a later call
        // replaces the earlier descriptor.
        this.definition = Objects.requireNonNull(definition);
        return this;
    }

    SettingDescriptor definition()
    {
        return definition;
    }

    String label()
    {
        return definition == null ? name : definition.label();
    }

    List<T> choices()
    {
        return options.get();
    }

    SettingDescriptor.Presentation presentation()
    {
        return definition == null ? SettingDescriptor.Presentation.DEFAULT : definition.presentation;
    }

    String placeholder()
    {
        // Empty when there is no descriptor or the descriptor carries no text metadata.
        return definition == null || definition.text == null ? "" : definition.text.placeholder;
    }

    Object value()
    {
        return read.get();
    }

    private Object defaultValue()
    {
        // Only reached when definition is non-null. The default is normalized like a live value,
        // so a wrongly typed default acts as missing and a NUMBER default is clamped into range.
        return normalize(definition.defaultValue);
    }

    private Object normalize(Object value)
    {
        // Returns null for any value that cannot be shown for this kind, which makes readValue
        // fall back.
        switch (kind)
        {
            case TOGGLE:
                return value instanceof Boolean ? value : null;
            case MODE:
            case TEXT:
                return value instanceof String ? value : null;
            case NUMBER:
            case COLOR:
            case KEY:
            {
                if (!(value instanceof Number))
                {
                    return null;
                }
                final double number = ((Number) value).doubleValue();
                if (!Double.isFinite(number))
                {
                    return null;
                }
                if (kind == Kind.NUMBER)
                {
                    // Bring values back into the slider range.
                    return Math.max(min, Math.min(max, number));
                }
                // COLOR and KEY need a whole number within int range: 3.0 becomes Integer 3, while
                // 3.5 or 1e10 become null.
                return (number == Math.floor(number)
                        && number >= Integer.MIN_VALUE
                        && number <= Integer.MAX_VALUE)
                        ? (Integer) (int) number : null;
            }
            default:
                throw new AssertionError(kind);
        }
    }

    @SuppressWarnings("unchecked")
    private T readValue()
    {
        // Three tiers: the normalized source value, then the normalized descriptor default, then a
        // fixed value per kind.
        Object value = normalize(source.get());
        if (value == null && definition != null)
        {
            value = defaultValue();
        }
        if (value == null)
        {
            switch (kind)
            {
                case TOGGLE:
                    value = false;
                    break;
                case MODE:
                {
                    final List<T> choices = choices();
                    // A MODE with no choices falls back to the empty string.
                    value = choices.isEmpty() ? "" : choices.get(0);
                    break;
                }
                case NUMBER:
                    // For example, a NUMBER whose source returns NaN and that has no descriptor
                    // default reads as min.
                    value = min;
                    break;
                case TEXT:
                    value = "";
                    break;
                case COLOR:
                    value = -16777216;
                    break;
                case KEY:
                    value = 0;
                    break;
                default:
                    throw new AssertionError(kind);
            }
        }
        return (T) value;
    }

    boolean canReset()
    {
        // A MODE default that is missing from the current choices cannot be restored, and a value
        // already equal to the default leaves nothing to reset.
        return hasDefault()
                && (kind != Kind.MODE || choices().contains(defaultValue()))
                && !java.util.Objects.equals(defaultValue(), read.get());
    }

    boolean hasDefault()
    {
        return definition != null && definition.defaultValue != null;
    }

    boolean reset()
    {
        if (!canReset())
        {
            return false;
        }
        final Object value = defaultValue();
        // Checks the default again before writing; the result of the write becomes the return
        // value.
        return value != null
                && (kind != Kind.MODE || choices().contains(value))
                && update(value);
    }

    void cycle(int direction)
    {
        List<T> choices = choices();
        if (!choices.isEmpty())
        {
            // indexOf returns -1 when the current value is not a choice, so direction 1 lands on
            // index 0. floorMod wraps both ways: with 3 choices, index 2 plus 1 gives 0 and index
            // 0 minus 1 gives 2.
            final int next = Math.floorMod(choices.indexOf(read.get()) + direction, choices.size());
            write.test(choices.get(next));
        }
    }

    String display()
    {
        final Object value = read.get();
        switch (kind)
        {
            case TOGGLE:
                return Boolean.TRUE.equals(value) ? "On" : "Off";
            case TEXT:
                return mask((String) value);
            case COLOR:
                // Only the low 24 bits are shown, so 0xFF336699 displays as "#336699" and the
                // alpha is dropped.
                return String.format(Locale.ROOT, "#%06X", (Integer) value & 0x00FFFFFF);
            case KEY:
                return keyName.apply((Integer) value);
            case MODE:
            case NUMBER:
            default:
                return value.toString();
        }
    }

    String mask(String value)
    {
        // Secret text shows one mask character per code point, so a surrogate pair counts as a
        // single character.
        return secret ? String.join("", Collections.nCopies(value.codePointCount(0, value.length()), "\u2022")) : value;
    }

    private boolean update(Object value)
    {
        @SuppressWarnings("unchecked")
        final T next = (T) value;
        // An equal value counts as success without calling the writer; value must be non-null
        // because equals is called on it.
        return value.equals(read.get()) || write.test(next);
    }

    boolean choose(String id)
    {
        // Only an id present in the current choices is accepted.
        return kind == Kind.MODE && choices().contains(id) && update(id);
    }

    private static <T> Predicate<T> accept(Consumer<T> write)
    {
        return value -> {
            write.accept(value);
            return true;
        };
    }

    void colorValue(int argb)
    {
        // Ignored unless this is a COLOR setting.
        if (kind == Kind.COLOR) update(argb);
    }

    void toggle()
    {
        // Anything other than Boolean.TRUE counts as off, so the toggle always writes a Boolean.
        update(!Boolean.TRUE.equals(read.get()));
    }

    void setColor(int rgb)
    {
        update(rgb);
    }

    void bind(int code)
    {
        update(code);
    }

    void slide(double fraction)
    {
        // Snaps to a whole number of steps from min, then clamps. With min 0, max 10, step 0.5 and
        // fraction 0.33: 0.33 * 10 / 0.5 = 6.6, which rounds to 7 steps and gives 3.5.
        final double offset = Math.round(fraction * (max - min) / step) * step;
        update(Math.max(min, Math.min(max, min + offset)));
    }

    double fraction()
    {
        // A zero-width range returns 0 instead of dividing by zero; otherwise the read value maps
        // linearly onto 0..1 and is clamped.
        return min == max ? 0.0D
                : Math.max(0.0D, Math.min(1.0D, (((Double) read.get()).doubleValue() - min) / (max - min)));
    }

    boolean commit(String buffer)
    {
        // TEXT passes the buffer unchanged, so any length or content rule belongs to the trySet
        // predicate.
        if (kind == Kind.TEXT)
        {
            return update(buffer);
        }
        if (kind == Kind.NUMBER)
        {
            try
            {
                final double value = Double.parseDouble(buffer);
                // Out-of-range input is refused rather than clamped.
                if (!Double.isFinite(value) || value < min || value > max)
                {
                    return false;
                }
                // Snaps relative to min. With min 1 and step 0.25, "2.3" gives 1.3 / 0.25 = 5.2,
                // which rounds to 5 and stores 2.25.
                final double snapped = Math.round((value - min) / step) * step + min;
                return update(Math.max(min, Math.min(max, snapped)));
            }
            catch (NumberFormatException invalid)
            {
                return false;
            }
        }
        // Any other kind is parsed as a colour: an optional leading '#' and exactly six hex
        // digits, stored with the top alpha byte set, so "#336699" becomes 0xFF336699.
        final String hex = buffer.startsWith("#") ? buffer.substring(1) : buffer;
        return hex.matches("[0-9a-fA-F]{6}") && update(0xFF000000 | Integer.parseInt(hex, 16));
    }

}
