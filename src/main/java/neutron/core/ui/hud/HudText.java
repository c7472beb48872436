/*
 * Shared text rules for HUD elements: filling {key} placeholders, optionally swapping label and
 * value, centring content, joining two formatted lines and cutting them to a width with an
 * ellipsis. format first applies labelOrder and then walks the TOKEN matches. It returns one
 * string, or with splitValue a list that alternates literal text and substituted values and always
 * starts and ends with text. sideBySide and ellipsis take and keep that alternating layout, and
 * they measure text only through the caller's width function.
 */
package neutron.core.ui.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rendering helpers shared by HUD elements, so their text behaves the same way everywhere.
 *
 * <p>A format is plain text with {@code {key}} placeholders filled in at render time.</p>
 */
public final class HudText {

    /** Setting name for the background-width slider that every HUD box element exposes. */
    public static final String WIDTH_SETTING = "Background Width";
    /** Smallest allowed background width, in pixels. */
    public static final int MIN_WIDTH = 64;
    /** Largest allowed background width, in pixels. */
    public static final int MAX_WIDTH = 320;
    /** Default background width for a box element. */
    public static final int DEFAULT_WIDTH = 144;
    public static final String FLIP_LABEL_VALUE = "Flip Label and Value";
    public static final String CENTER_HORIZONTAL = "Center Text Horizontally";
    public static final String CENTER_VERTICAL = "Center Text Vertically";

    /**
     * The backend-neutral renderer for one formatted text row.
     *
     * @param <T> the row representation the backend produces
     */
    public interface RowFormat<T> {
        /** Whether the configured format is still exactly its built-in default. */
        boolean usesDefaultTemplate();

        String label(String name);

        T literal(String label, String text, String[] fields);

        /** A label and value row, with extra placeholder name/value pairs in {@code fields}. */
        T row(String label, String value, String... fields);

        T valueOnly(String value);
    }

    /**
     * Fills the placeholders of {@code format}. {@code {label}} takes the label, {@code {value}}
     * the value, and any other key the matching value from the name/value pairs in {@code tokens};
     * unknown placeholders are kept as written. With {@code splitValue}, each value placeholder
     * becomes its own part, so the result alternates text and values.
     */
    public static List<String> format(
            String format,
            String label,
            String value,
            boolean splitValue,
            boolean flip,
            String... tokens) {
        // Tokens come in name/value pairs, so an odd count means a name without a value.
        if ((tokens.length & 1) != 0) throw new IllegalArgumentException("Each HUD placeholder needs a name and value");
        // The flip is applied to the template before substitution, so placeholders are swapped
        // rather than text that is already filled in.
        format = labelOrder(format, label, flip);
        Matcher placeholder = TOKEN.matcher(format);
        StringBuilder text = new StringBuilder();
        List<String> parts = new ArrayList<>();
        int last = 0;
        while (placeholder.find()) {
            text.append(format, last, placeholder.start());
            String key = placeholder.group(1);
            // {label} is always substituted inline, even with splitValue, so it never opens a
            // separate part.
            if ("label".equals(key)) text.append(label);
            else {
                String replacement = "value".equals(key) ? value : field(tokens, key);
                // A token that is missing, or a null value for {value}, leaves the placeholder
                // text as it was.
                if (replacement == null) text.append(placeholder.group());
                else if (splitValue) {
                    parts.add(text.toString());
                    parts.add(replacement);
                    text.setLength(0);
                } else text.append(replacement);
            }
            last = placeholder.end();
        }
        // The trailing text is always added, so the list has an odd size and never ends on a
        // value.
        text.append(format, last, format.length());
        parts.add(text.toString());
        return parts;
    }

    /** Swaps the label and value placeholders when asked to flip and the format has both. */
    public static String labelOrder(String format, String label, boolean flip) {
        return !flip || label.isEmpty() || !format.contains("{label}") || !format.contains("{value}") ? format : flipLabelAndValue(format, LABEL_OR_VALUE.matcher(format));
    }

    private static String flipLabelAndValue(String format, Matcher fields) {
        // The unit moves with the value when {value}{unit} appears anywhere in the format; for
        // example "{label}: {value}{unit}" becomes "{value}{unit}: {label}".
        String value = format.contains("{value}{unit}") ? "{value}{unit}" : "{value}";
        StringBuffer flipped = new StringBuffer();
        // Each {label} becomes the value text, and each {value} (with its unit if attached)
        // becomes {label}. Neither replacement contains $ or a backslash, so appendReplacement
        // copies them literally.
        while (fields.find())
            fields.appendReplacement(
                    flipped,
                    "{label}".equals(fields.group()) ? value : "{label}");
        return fields.appendTail(flipped).toString();
    }

    private static String field(String[] tokens, String name) {
        // Names sit at even indices; when a name appears twice, the first pair wins.
        for (int token = 0; token < tokens.length; token += 2)
            if (name.equals(tokens[token])) return tokens[token + 1];
        return null;
    }

    /**
     * A key must start with a letter, so text such as {1} or {} stays as literal text.
     */
    private static final Pattern TOKEN =
            Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)\\}");
    private static final Pattern LABEL_OR_VALUE =
            Pattern.compile(
                    "\\{label\\}|"
                            + "\\{value\\}(?:\\{unit\\})?");

    /** Whether the module is rendered centered in its HUD box by default. */
    public static boolean centeredByDefault(String name) {
        // Names must match exactly; any name not listed, including other spellings, gives false.
        return switch (name) {
            case "FPS",
                            "Ping",
                            "Memory",
                            "Clock",
                            "Server Address",
                            "Keystrokes",
                            "Reach Display",
                            "Momentum",
                            "Combo",
                            "Day Counter",
                            "Potion Counter",
                            "Audio Subtitles" ->
                    true;
            default -> false;
        };
    }

    /** Whether the module is vertically centered in its HUD box by default. */
    public static boolean verticallyCenteredByDefault(String name) {
        return switch (name) {
            case "Reach Display",
                            "WAILA",
                            "Radio",
                            "Keystrokes",
                            "Momentum",
                            "Combo",
                            "Day Counter",
                            "Potion Counter",
                            "Playtime" ->
                    true;
            default -> false;
        };
    }

    /** The origin that centers {@code contentSize} within an axis when centering is enabled. */
    public static float centered(
            boolean centered, float offset, float size, float contentSize, float origin) {
        // Example: offset 10, size 100 and content 60 give 30. When the content is wider than the
        // box, the slack is clamped to 0, so the content starts at offset instead of moving left.
        return !centered ? origin : offset + Math.max(0, size - contentSize) / 2;
    }

    /** Like {@link #sideBySide(List,List)}, but cuts the sides that do not fit within {@code maxWidth}. */
    public static List<String> sideBySide(
            List<String> left, List<String> right, ToDoubleFunction<String> width, float maxWidth) {
        // The separator is measured as the same two spaces that the two-argument overload inserts.
        float separator = (float) width.applyAsDouble("  ");
        float room = Math.max(0, maxWidth - separator);
        float leftWidth = 0, rightWidth = 0;
        for (String part : left) leftWidth = (float) (leftWidth + width.applyAsDouble(part));
        for (String part : right) rightWidth = (float) (rightWidth + width.applyAsDouble(part));
        // The left side is guaranteed half the room and takes more when the right needs less; the
        // right then gets whatever the left does not use. Example: room 100 with left 80 and right
        // 30 gives leftRoom 70 and rightRoom 30; left 30 and right 90 give 50 and 70.
        float leftRoom = Math.max(room / 2, room - rightWidth);
        float rightRoom = room - Math.min(leftWidth, leftRoom);
        return sideBySide(ellipsis(left, width, leftRoom), ellipsis(right, width, rightRoom));
    }

    /** Joins two alternating text/value part lists with a fixed two-space separator. */
    public static List<String> sideBySide(List<String> left, List<String> right) {
        List<String> parts = new ArrayList<>(left);
        // An even-sized left ends on a value or is empty, so an empty text part is added to carry
        // the separator and keep text and values alternating.
        if (parts.size() % 2 == 0) parts.add("");
        // right must hold at least one part, because its first text part is always read and merged
        // with the separator.
        parts.set(parts.size() - 1, parts.get(parts.size() - 1) + "  " + right.get(0));
        parts.addAll(right.subList(1, right.size()));
        return parts;
    }

    /** Cuts {@code text} down to {@code maxWidth}, appending an ellipsis when something was cut. */
    public static String ellipsis(String text, ToDoubleFunction<String> width, float maxWidth) {
        return ellipsis(Collections.singletonList(text), width, maxWidth).get(0);
    }

    /** Cuts a formatted line's parts one at a time from one budget, ending with an ellipsis. */
    public static List<String> ellipsis(
            List<String> parts, ToDoubleFunction<String> width, float maxWidth) {
        // When everything fits, the same list instance is returned, not a copy.
        if (parts.isEmpty()) return parts;
        float total = 0;
        for (String part : parts) total += (float) width.applyAsDouble(part);
        if (total <= maxWidth) return parts;
        double ellipsis = width.applyAsDouble("…");
        // If not even the ellipsis fits, the result is a single empty part.
        if (ellipsis > maxWidth) return Collections.singletonList("");
        List<String> limited = new ArrayList<>();
        double remaining = maxWidth;
        for (String part : parts) {
            double partWidth = width.applyAsDouble(part);
            // A part is kept whole only while room for an ellipsis remains after it. So remaining
            // never drops below the ellipsis width, and a later cut can always fall back to the
            // ellipsis alone.
            if (!(partWidth + ellipsis > remaining)) {
                limited.add(part);
                remaining -= partWidth;
                continue;
            }
            // binary search for the longest code-point prefix that fits with the ellipsis
            int length = 0;
            for (int max = part.codePointCount(0, part.length()); length < max; ) {
                // Rounding the midpoint up makes sure the search moves on when length and max
                // differ by one. Counting code points keeps surrogate pairs together.
                int codePoints = (length + max + 1) / 2;
                if (width.applyAsDouble(part.substring(
                                        0, part.offsetByCodePoints(0, codePoints))
                                + '…') <= remaining) length = codePoints;
                else max = codePoints - 1;
            }
            // Example at 6px per character with a 6px ellipsis and maxWidth 40: "Ping: " needs 42
            // with the ellipsis, so the search keeps five code points and yields "Ping:…". Any
            // parts after a cut are dropped.
            limited.add(part.substring(0, part.offsetByCodePoints(0, length)) + '…');
            break;
        }
        return limited;
    }

    private HudText() {
    }
}
