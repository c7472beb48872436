/*
 * Reads and writes JSON text as plain Java values. parse turns objects into mutable
 * insertion-ordered maps, arrays into mutable lists, and numbers into Double, or into BigDecimal
 * when asked, so a value read back compares exactly with what was written. The whole input must
 * be one value; anything else is a ParseException carrying the offset of the first bad character.
 * toJson writes maps, collections, strings, booleans, numbers, null and UUIDs as compact text and
 * refuses anything else, including NaN and infinities, with IllegalArgumentException.
 */
package neutron.core.module.config;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Minimal JSON codec shared by the config, session and feature files. */
public final class Json {
    private final String text;
    private final boolean decimals;
    private int position;

    private Json(String text, boolean decimals) {
        this.text = text;
        this.decimals = decimals;
    }

    /** Signals text that is not one well-formed JSON value. */
    public static class ParseException extends Exception {
        /** Index in the input of the character that could not be read. */
        public final int offset;

        public ParseException(String message, int offset) {
            super(message + " at offset " + offset);
            this.offset = offset;
        }
    }

    /** Numbers become Double. */
    public static Object parse(String text) throws ParseException {
        return parse(text, false);
    }

    /**
     * With decimals set, numbers become BigDecimal with the scale they were written in, so "2"
     * equals BigDecimal.valueOf(2L) while "2.0" does not.
     */
    public static Object parse(String text, boolean decimals) throws ParseException {
        Json reader = new Json(text, decimals);
        Object value = reader.value();
        reader.skipSpace();
        // Trailing text after the single value, other than whitespace, is an error.
        if (reader.position < text.length()) throw reader.error("Unexpected trailing text");
        return value;
    }

    public static String toJson(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private Object value() throws ParseException {
        skipSpace();
        if (position >= text.length()) throw error("Unexpected end of input");
        char c = text.charAt(position);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("Unexpected character '" + c + "'");
        }
    }

    private Map<String, Object> object() throws ParseException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        position++;
        skipSpace();
        if (peek() == '}') { position++; return map; }
        while (true) {
            skipSpace();
            if (peek() != '"') throw error("Expected a string key");
            String key = string();
            skipSpace();
            expect(':');
            // A repeated key keeps the later value.
            map.put(key, value());
            skipSpace();
            if (peek() == ',') { position++; continue; }
            expect('}');
            return map;
        }
    }

    private List<Object> array() throws ParseException {
        List<Object> list = new ArrayList<Object>();
        position++;
        skipSpace();
        if (peek() == ']') { position++; return list; }
        while (true) {
            list.add(value());
            skipSpace();
            if (peek() == ',') { position++; continue; }
            expect(']');
            return list;
        }
    }

    private String string() throws ParseException {
        StringBuilder out = new StringBuilder();
        position++;
        while (true) {
            if (position >= text.length()) throw error("Unterminated string");
            char c = text.charAt(position++);
            if (c == '"') return out.toString();
            if (c < 0x20) throw error("Control character in string");
            if (c != '\\') { out.append(c); continue; }
            if (position >= text.length()) throw error("Unterminated escape");
            char escape = text.charAt(position++);
            switch (escape) {
                case '"': case '\\': case '/': out.append(escape); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (position + 4 > text.length()) throw error("Short unicode escape");
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(text.charAt(position), 16);
                        if (digit < 0) throw error("Bad unicode escape");
                        code = code * 16 + digit;
                        position++;
                    }
                    out.append((char) code);
                    break;
                default:
                    position--;
                    throw error("Bad escape '\\" + escape + "'");
            }
        }
    }

    private Object number() throws ParseException {
        int start = position;
        if (peek() == '-') position++;
        // JSON allows no leading zeros, so "01" stops after the 0 and fails as trailing text.
        if (peek() == '0') position++;
        else digits();
        if (peek() == '.') { position++; digits(); }
        if (peek() == 'e' || peek() == 'E') {
            position++;
            if (peek() == '+' || peek() == '-') position++;
            digits();
        }
        String literal = text.substring(start, position);
        // A huge exponent gives an infinite Double; only BigDecimal keeps such values exact.
        return decimals ? new BigDecimal(literal) : (Object) Double.valueOf(literal);
    }

    private void digits() throws ParseException {
        int start = position;
        while (position < text.length() && text.charAt(position) >= '0' && text.charAt(position) <= '9') position++;
        if (position == start) throw error("Expected a digit");
    }

    private Object literal(String word, Object value) throws ParseException {
        if (!text.startsWith(word, position)) throw error("Unexpected literal");
        position += word.length();
        return value;
    }

    private void expect(char c) throws ParseException {
        if (peek() != c) throw error("Expected '" + c + "'");
        position++;
    }

    /** The current character, or 0 at the end of the input. */
    private char peek() {
        return position < text.length() ? text.charAt(position) : 0;
    }

    private void skipSpace() {
        while (position < text.length()) {
            char c = text.charAt(position);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            position++;
        }
    }

    private ParseException error(String message) {
        return new ParseException(message, position);
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof String) {
            quote(out, (String) value);
        } else if (value instanceof UUID) {
            quote(out, value.toString());
        } else if (value instanceof Boolean) {
            out.append(value.toString());
        } else if (value instanceof Number) {
            out.append(number((Number) value));
        } else if (value instanceof Map) {
            out.append('{');
            Iterator<? extends Map.Entry<?, ?>> entries = ((Map<?, ?>) value).entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<?, ?> entry = entries.next();
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("JSON object keys must be strings: " + entry.getKey());
                }
                quote(out, (String) entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                if (entries.hasNext()) out.append(',');
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            Iterator<?> items = ((Collection<?>) value).iterator();
            while (items.hasNext()) {
                write(out, items.next());
                if (items.hasNext()) out.append(',');
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Cannot encode " + value.getClass().getName() + " as JSON");
        }
    }

    private static String number(Number number) {
        // Integral and decimal types print as valid JSON numbers as they are; every other number
        // goes through its double value, which must be finite.
        if (number instanceof Integer || number instanceof Long || number instanceof Short
                || number instanceof Byte || number instanceof BigInteger || number instanceof BigDecimal
                || number instanceof AtomicInteger || number instanceof AtomicLong) {
            return number.toString();
        }
        double value = number.doubleValue();
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException("Cannot encode " + number + " as JSON");
        }
        return number instanceof Float ? number.toString() : Double.toString(value);
    }

    private static void quote(StringBuilder out, String value) {
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }
}
