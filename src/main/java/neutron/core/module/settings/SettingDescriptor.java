/*
 * Captures a setting as plain data: of builds it from a live Setting, read rebuilds it from parsed
 * JSON maps, and toJson writes it back. The Kind decides which extra fields are filled: a range
 * for NUMBER, choices for MODE, text rules for TEXT and the mouse flag for KEY, with the rest left
 * null, empty or false. read checks each kind's fields and returns null instead of throwing, and
 * the string, numeric and strings helpers turn missing or mistyped JSON values into "", NaN or an
 * empty list.
 */
package neutron.core.module.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * The complete semantic identity of a setting. Serialisation never coerces a
 * value into a different data type: numbers stay numeric, colours are stored as
 * ARGB values, and only an actual text value may describe text.
 */
public final class SettingDescriptor {
    /**
     * Each wire name is what toJson writes under "type" and what read must match exactly, case
     * included.
     */
    public enum Kind {
        TOGGLE("Bool"),
        NUMBER("Number"),
        MODE("Mode"),
        COLOR("Color"),
        KEY("Keybind"),
        TEXT("text");

        private final String wireName;

        Kind(String wireName) { this.wireName = wireName; }

        /**
         * Compares with String.equals, so a missing or non-string "type" matches nothing and
         * yields null.
         */
        static Kind read(Object raw) {
            for (Kind kind : values()) {
                if (kind.wireName.equals(raw)) return kind;
            }
            return null;
        }
    }

    /**
     * Only built privately, from a NumberSetting or from JSON that read has already checked.
     */
    public static final class NumberRange {
        public final double min;
        public final double max;
        public final double step;

        private NumberRange(double min, double max, double step) {
            this.min = min;
            this.max = max;
            this.step = step;
        }
    }

    public static final class TextRules {
        public final int maxLength;
        public final boolean secret;
        public final String placeholder;

        private TextRules(int maxLength, boolean secret, String placeholder) {
            this.maxLength = maxLength;
            this.secret = secret;
            this.placeholder = placeholder;
        }
    }

    /**
     * A dependency on another setting: it matches when that setting's value
     * equals the given scalar.
     */
    public static final class Visibility {
        public final String key;
        public final Object value;

        /**
         * Rejecting empty keys and non-scalar values here lets matches and toJson assume a
         * non-null key and value.
         */
        public Visibility(String key, Object value) {
            if (key == null || key.isEmpty()) {
                throw new IllegalArgumentException("Visibility needs a setting key");
            }
            if (!(value instanceof Boolean || value instanceof Number || value instanceof String)) {
                throw new IllegalArgumentException("Visibility needs a scalar setting value");
            }
            this.key = key;
            this.value = value;
        }

        public boolean matches(Function<String, Object> values) {
            Object actual = values.apply(key);
            // Numbers compare as doubles, so a stored Integer 1 matches a live 1.0, which
            // Object.equals would not, and Double.compare treats NaN as equal to NaN. Any other
            // pairing needs equal types, so Boolean true never matches the string "true", and a
            // null lookup never matches.
            if (value instanceof Number && actual instanceof Number) {
                return Double.compare(((Number) value).doubleValue(),
                        ((Number) actual).doubleValue()) == 0;
            }
            return value.equals(actual);
        }

        private Map<String, Object> toJson() {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("setting", key);
            json.put("equals", value);
            return json;
        }

        /**
         * Returns null for a malformed entry, so Presentation.read simply drops a bad dependency
         * and keeps the rest of the descriptor.
         */
        private static Visibility read(Object raw) {
            if (!(raw instanceof Map)) return null;
            Map<?, ?> json = (Map<?, ?>) raw;
            String key = string(json.get("setting"));
            Object value = json.get("equals");
            // Repeats the constructor's checks so bad input gives null instead of an exception.
            if (key.isEmpty()
                    || !(value instanceof Boolean || value instanceof Number || value instanceof String)) {
                return null;
            }
            return new Visibility(key, value);
        }
    }

    /** Portable display metadata and field-local dependencies. */
    public static final class Presentation {
        /**
         * One shared instance: its fields are final and its alias list unmodifiable.
         */
        public static final Presentation DEFAULT = new Presentation(
                "", "", "", Collections.emptyList(), null);

        public final String label;
        public final String description;
        public final String group;
        public final List<String> aliases;
        public final Visibility visibleWhen;

        public Presentation(String label, String description, String group,
                List<String> aliases, Visibility visibleWhen) {
            this.label = Objects.requireNonNull(label);
            this.description = Objects.requireNonNull(description);
            this.group = Objects.requireNonNull(group);
            // Copied, so later changes to the caller's list do not show through.
            this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases));
            this.visibleWhen = visibleWhen;
        }

        /**
         * Missing or mistyped fields become "" or an empty list, so this never rejects a
         * descriptor.
         */
        private static Presentation read(Map<?, ?> json) {
            return new Presentation(string(json.get("label")), string(json.get("description")),
                    string(json.get("group")), strings(json.get("aliases")),
                    Visibility.read(json.get("visibleWhen")));
        }

        private void write(Map<String, Object> json) {
            // Empty fields are left out, so DEFAULT adds no keys, and read turns the absent keys
            // back into the same empty values.
            if (!label.isEmpty()) json.put("label", label);
            if (!description.isEmpty()) json.put("description", description);
            if (!group.isEmpty()) json.put("group", group);
            if (!aliases.isEmpty()) json.put("aliases", aliases);
            if (visibleWhen != null) json.put("visibleWhen", visibleWhen.toJson());
        }
    }

    public final Kind kind;
    public final String key;
    public final Object defaultValue;
    public final Presentation presentation;
    public final NumberRange range;
    public final List<String> choices;
    public final TextRules text;
    public final boolean allowMouse;

    private SettingDescriptor(Kind kind, String key, Object defaultValue,
            Presentation presentation, NumberRange range, List<String> choices,
            TextRules text, boolean allowMouse) {
        this.kind = kind;
        this.key = key;
        this.defaultValue = defaultValue;
        this.presentation = presentation;
        this.range = range;
        // Copied into an unmodifiable list; for a supplier-backed mode this is the list at the
        // moment of the call.
        this.choices = Collections.unmodifiableList(new ArrayList<>(choices));
        this.text = text;
        this.allowMouse = allowMouse;
    }

    /** The display label, falling back to the key when no label is set. */
    public String label() {
        return presentation.label.isEmpty() ? key : presentation.label;
    }

    /**
     * Maps each Setting subclass to a Kind and pulls its type-specific fields; any other subclass
     * throws. The default recorded is the setting's built-in default, not its current value.
     */
    public static SettingDescriptor of(Setting<?> setting) {
        Kind kind;
        NumberRange range = null;
        List<String> choices = Collections.emptyList();
        TextRules text = null;
        boolean allowMouse = false;

        if (setting instanceof BoolSetting) {
            kind = Kind.TOGGLE;
        } else if (setting instanceof NumberSetting) {
            kind = Kind.NUMBER;
            NumberSetting number = (NumberSetting) setting;
            range = new NumberRange(number.getMin(), number.getMax(), number.getStep());
        } else if (setting instanceof ModeSetting) {
            kind = Kind.MODE;
            choices = Arrays.asList(((ModeSetting) setting).getModes());
        } else if (setting instanceof ColorSetting) {
            kind = Kind.COLOR;
        } else if (setting instanceof KeybindSetting) {
            kind = Kind.KEY;
            allowMouse = ((KeybindSetting) setting).allowsMouse();
        } else if (setting instanceof StringSetting) {
            kind = Kind.TEXT;
            StringSetting input = (StringSetting) setting;
            text = new TextRules(input.getMaxLength(), input.isSecret(), input.getPlaceholder());
        } else {
            throw new IllegalArgumentException("Unsupported setting type: " + setting.getClass());
        }

        return new SettingDescriptor(kind, setting.getName(), setting.defaultValue(),
                setting.presentation(), range, choices, text, allowMouse);
    }

    /** Returns only a self-consistent descriptor; malformed input yields {@code null}. */
    public static SettingDescriptor read(Map<?, ?> json) {
        Kind kind = Kind.read(json.get("type"));
        String key = string(json.get("name"));
        Object defaultValue = json.get("default");
        // Kind and name are checked before anything else; a missing "type" or "name" ends the
        // read.
        if (kind == null || key.isEmpty()) return null;

        NumberRange range = null;
        List<String> choices = Collections.emptyList();
        TextRules text = null;

        switch (kind) {
            case TOGGLE:
                if (!(defaultValue instanceof Boolean)) return null;
                break;
            case NUMBER: {
                double min = numeric(json.get("min"));
                double max = numeric(json.get("max"));
                double step = numeric(json.get("step"));
                // numeric returns NaN for a missing or non-number field, so the isFinite tests
                // also reject absent keys. min may equal max, but step must be positive.
                if (!Double.isFinite(numeric(defaultValue)) || !Double.isFinite(min)
                        || !Double.isFinite(max) || min > max
                        || !Double.isFinite(step) || step <= 0) return null;
                range = new NumberRange(min, max, step);
                break;
            }
            case MODE:
                // "options" must be a list, but its non-string items are dropped and an empty list
                // is accepted.
                if (!(defaultValue instanceof String) || !(json.get("options") instanceof List)) return null;
                choices = strings(json.get("options"));
                break;
            case COLOR:
            case KEY:
                // Any finite number passes, fractional ones included.
                if (!Double.isFinite(numeric(defaultValue))) return null;
                break;
            case TEXT: {
                double maxLength = numeric(json.get("maxLength"));
                // maxLength must be a whole number from 1 to Integer.MAX_VALUE: 100.0 passes,
                // 100.5 fails, and a missing value gives NaN, which only the floor comparison
                // rejects because NaN never equals itself.
                if (!(defaultValue instanceof String) || maxLength < 1
                        || maxLength > Integer.MAX_VALUE || maxLength != Math.floor(maxLength)) {
                    return null;
                }
                text = new TextRules((int) maxLength, Boolean.TRUE.equals(json.get("secret")),
                        string(json.get("placeholder")));
                break;
            }
        }

        // "allowMouse" is read for every kind, though toJson writes it only for KEY; "secret" is
        // false and "placeholder" is "" when absent.
        return new SettingDescriptor(kind, key, defaultValue, Presentation.read(json), range,
                choices, text, Boolean.TRUE.equals(json.get("allowMouse")));
    }

    public Map<String, Object> toJson() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("name", key);
        // A secret text default is written as "", so it never reaches the output.
        value.put("default", text != null && text.secret ? "" : defaultValue);
        value.put("type", kind.wireName);
        // TOGGLE and COLOR add nothing beyond name, default and type.
        switch (kind) {
            case NUMBER:
                value.put("min", range.min);
                value.put("max", range.max);
                value.put("step", range.step);
                break;
            case MODE:
                value.put("options", choices);
                break;
            case KEY:
                if (allowMouse) value.put("allowMouse", true);
                break;
            case TEXT:
                value.put("maxLength", text.maxLength);
                value.put("secret", text.secret);
                value.put("placeholder", text.placeholder);
                break;
            default:
                break;
        }
        // Presentation keys are added last; the LinkedHashMap keeps insertion order, so output
        // lists name, default, type, kind fields, then presentation.
        presentation.write(value);
        return value;
    }

    private static String string(Object raw) {
        return raw instanceof String ? (String) raw : "";
    }

    private static double numeric(Object raw) {
        return raw instanceof Number ? ((Number) raw).doubleValue() : Double.NaN;
    }

    /**
     * Non-string items are skipped, so ["a", 1, "b"] becomes ["a", "b"]; a non-list gives an
     * immutable empty list.
     */
    private static List<String> strings(Object raw) {
        if (!(raw instanceof List)) return Collections.emptyList();
        List<String> values = new ArrayList<>();
        for (Object item : (List<?>) raw) {
            if (item instanceof String) values.add((String) item);
        }
        return values;
    }
}
