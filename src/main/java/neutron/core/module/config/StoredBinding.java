/*
 * Reads a key code from a settings map and remembers the object it was stored as. exactCode
 * accepts any number whose value is a whole int, negatives included (mouse buttons are stored as
 * -100 + button). persist hands back the stored object while the code is unchanged, so a binding
 * written as 54.0 or in an unreadable form is saved exactly as it was read.
 */
package neutron.core.module.config;

import java.math.BigDecimal;
import java.util.Map;

/** A stored key binding that keeps its stored form until it changes. */
public final class StoredBinding {
    private final Object stored;
    private final int value;

    /** value() is the exact code stored under key, or fallback when there is none. */
    public StoredBinding(Map<String, Object> values, String key, int fallback) {
        this.stored = values.get(key);
        Integer code = exactCode(stored);
        this.value = code == null ? fallback : code;
    }

    public int value() {
        return value;
    }

    /** The stored object when current equals value() and something was stored, else current. */
    public Object persist(int current) {
        return current == value && stored != null ? stored : Integer.valueOf(current);
    }

    /**
     * The int a number stands for exactly: 54, 54.0 and BigDecimal 54.00 give 54, while 54.5, NaN,
     * 2^31 and anything that is not a Number give null.
     */
    public static Integer exactCode(Object value) {
        if (!(value instanceof Number)) return null;
        try {
            return new BigDecimal(value.toString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException inexact) {
            return null;
        }
    }
}
