/*
 * Sends every value, whether the constructor's default or input to set, trySet or fromJson,
 * through validated: normalize first, then the length and character checks, then the optional
 * validator. set drops rejected text silently while trySet reports it, and accepted text is stored
 * only when it differs from the current value.
 */
package neutron.core.module.settings;

import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** A free-text setting with a length limit and optional normalisation and validation. */
public final class StringSetting extends Setting<String> {
    private final int maxLength;
    private final boolean secret;
    private final String placeholder;
    private final Predicate<String> validator;
    private final UnaryOperator<String> normalize;

    public StringSetting(String name, String defaultValue, int maxLength) {
        this(name, defaultValue, maxLength, false, "", null);
    }

    public StringSetting(String name, String defaultValue, int maxLength, boolean secret,
            String placeholder, Predicate<String> validator) {
        this(name, defaultValue, maxLength, secret, placeholder, validator, UnaryOperator.identity());
    }

    public StringSetting(String name, String defaultValue, int maxLength, boolean secret,
            String placeholder, Predicate<String> validator, UnaryOperator<String> normalize) {
        super(name, defaultValue);
        this.maxLength = maxLength;
        this.secret = secret;
        this.placeholder = placeholder == null ? "" : placeholder;
        this.validator = validator;
        this.normalize = normalize;
        // Runs after the fields are assigned because validated reads them. The default must
        // already be in normalised form: with a trimming normalizer, " a" becomes "a", no longer
        // equals the default, and the constructor throws.
        if (maxLength <= 0 || defaultValue == null || !defaultValue.equals(validated(defaultValue))) {
            throw new IllegalArgumentException("Invalid default for text setting " + name);
        }
    }

    public int getMaxLength() { return maxLength; }
    public boolean isSecret() { return secret; }
    public String getPlaceholder() { return placeholder; }

    public boolean trySet(String value) {
        String text = validated(value);
        if (text == null) return false;
        // Calls super.set directly, since this class's set would route back here; skipping equal
        // text keeps the listener quiet on writes that change nothing.
        if (!text.equals(get())) super.set(text);
        return true;
    }

    /** Normalises the value and returns it, or {@code null} if it is rejected. */
    private String validated(String value) {
        String text = value == null ? null : normalize.apply(value);
        if (text == null || text.length() > maxLength
                || text.codePoints().anyMatch(codePoint -> Character.isISOControl(codePoint)
                || codePoint >= 0xD800 && codePoint <= 0xDFFF)) {
            return null;
        }
        if (validator != null && !validator.test(text)) return null;
        return text;
    }

    @Override public void set(String value) { trySet(value); }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object value) {
        if (value instanceof String) set((String) value);
    }
}
