/*
 * Edits one line of text capped at a char limit, keeping a caret and an anchor whose span is the
 * selection. Navigation and editing keys arrive through key, printable chars through type, and
 * pasted strings through insert. All edits funnel into replace, which rebuilds the string and
 * collapses the selection after the new text. Cursor steps move by whole code points, and a high
 * surrogate typed alone is held until its low half arrives.
 */
package neutron.core.portable.ui;

import java.awt.AWTError;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;

import neutron.spi.port.TextClipboard;

/**
 * Single-line text editing: caret, selection, code-point-correct arrow /
 * word / ctrl navigation, selection replace. Keys arrive as LWJGL
 * key codes.
 */
public final class TextBuffer {
    private final int limit;
    private final boolean secret;
    private final TextClipboard clipboard;
    /**
     * Char indices, not code points: start and end are the smaller and larger of anchor and caret.
     */
    private String value;
    private int caret;
    private int anchor;
    /**
     * The first half of a surrogate pair typed by itself, or 0 when none is pending. Any move or
     * control key clears it.
     */
    private char highSurrogate;

    public TextBuffer(String value, int limit, boolean secret) {
        this(value, limit, secret, null);
    }

    public TextBuffer(String value, int limit, boolean secret, TextClipboard clipboard) {
        this.limit = limit;
        this.clipboard = clipboard;
        this.secret = secret;
        reset(value);
    }

    public void reset(String next) {
        int end = Math.min(next.length(), limit);
        // For example, limit 3 and "ab" followed by an emoji (4 chars) gives end 3, which lands
        // after the high surrogate, so the text becomes "ab".
        if (end > 0 && end < next.length() && Character.isHighSurrogate(next.charAt(end - 1))) {
            end--; // never split a surrogate pair at the limit
        }
        value = next.substring(0, end);
        caret = anchor = end;
        highSurrogate = 0;
    }

    public String value() {
        return value;
    }

    public int caret() {
        return caret;
    }

    public int start() {
        return Math.min(anchor, caret);
    }

    public int end() {
        return Math.max(anchor, caret);
    }

    public void selectAll() {
        anchor = 0;
        caret = value.length();
    }

    public void move(int position, boolean extendSelection) {
        caret = position;
        if (!extendSelection) anchor = caret;
        highSurrogate = 0;
    }

    /** Navigation/edit key; false when unhandled (printable or unknown). */
    public boolean key(int key, boolean control, boolean shift) {
        switch (key) {
            case 203 -> {
                // With no modifiers and a selection, this collapses to the selection's edge.
                // Otherwise it moves one word or one code point, and shift extends the selection.
                move(!shift && !control && start() != end() ? start()
                        : control ? wordLeft() : step(caret, -1), shift);
                return true;
            }
            case 205 -> {
                move(!shift && !control && start() != end() ? end()
                        : control ? wordRight() : step(caret, 1), shift);
                return true;
            }
            case 199 -> {
                move(0, shift);
                return true;
            }
            case 207 -> {
                move(value.length(), shift);
                return true;
            }
            case 14 -> {
                // These delete backward and forward; an existing selection is removed instead of
                // the range.
                delete(control ? wordLeft() : step(caret, -1), caret);
                return true;
            }
            case 211 -> {
                delete(caret, control ? wordRight() : step(caret, 1));
                return true;
            }
            default -> {
                // Unhandled control combinations return false, just like plain printable keys.
                if (!control) return false;
                highSurrogate = 0;
                switch (key) {
                    case 30 -> selectAll(); // A
                    case 46 -> copy(); // C
                    case 45 -> { // X
                        copy();
                        // In a secret buffer the copy step does nothing, yet the selection is
                        // still removed.
                        if (start() != end()) replace(start(), end(), "");
                    }
                    case 47 -> paste(); // V
                    default -> { return false; }
                }
                return true;
            }
        }
    }

    /** Printable text (pre-filtered): control characters are dropped. */
    public void type(char character) {
        // The pending half is consumed on every call. A low surrogate only counts right after a
        // high one, so a lone half of either kind is dropped.
        char pending = highSurrogate;
        highSurrogate = 0;
        if (Character.isHighSurrogate(character)) {
            highSurrogate = character;
        } else if (Character.isLowSurrogate(character)) {
            if (pending != 0) typeCodePoint(Character.toCodePoint(pending, character));
        } else {
            typeCodePoint(character);
        }
    }

    public void typeCodePoint(int codePoint) {
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)
                || codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) return;
        insert(new String(Character.toChars(codePoint)));
    }

    public void insert(String text) {
        int start = start();
        int end = end();
        // Room counts the selection as already removed. For example, limit 10 with 8 chars of
        // which 2 are selected leaves 4, so pasting "hello" inserts "hell".
        int room = limit - (value.length() - (end - start));
        int length = 0;
        for (int index = 0; index < text.length();) {
            int codePoint = text.codePointAt(index);
            int characters = Character.charCount(codePoint);
            // Only whole code points are taken, and the first control char or lone surrogate ends
            // the prefix. If nothing fits, the selection is left unchanged.
            if (index + characters > room || Character.isISOControl(codePoint)
                    || codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) break;
            length = index + characters;
            index += characters;
        }
        if (length > 0) replace(start, end, text.substring(0, length));
    }

    private int step(int position, int direction) {
        // This clamps at either end, so the word loops and the arrow keys stop at the string
        // edges.
        if (direction < 0 && position == 0 || direction > 0 && position == value.length()) return position;
        return value.offsetByCodePoints(position, direction);
    }

    /**
     * Skips whitespace, then non-whitespace, landing at the start of the word before the caret.
     */
    private int wordLeft() {
        int position = caret;
        while (position > 0 && Character.isWhitespace(value.codePointBefore(position))) {
            position = step(position, -1);
        }
        while (position > 0 && !Character.isWhitespace(value.codePointBefore(position))) {
            position = step(position, -1);
        }
        return position;
    }

    /**
     * Skips the rest of the current word, then the whitespace after it, landing at the start of
     * the next word.
     */
    private int wordRight() {
        int position = caret;
        while (position < value.length() && !Character.isWhitespace(value.codePointAt(position))) {
            position = step(position, 1);
        }
        while (position < value.length() && Character.isWhitespace(value.codePointAt(position))) {
            position = step(position, 1);
        }
        return position;
    }

    private void delete(int from, int to) {
        if (start() != end()) replace(start(), end(), "");
        else if (from != to) replace(from, to, "");
    }

    private void replace(int from, int to, String replacement) {
        value = value.substring(0, from) + replacement + value.substring(to);
        // The caret lands after the inserted text with the selection collapsed; move also clears
        // any pending surrogate.
        move(from + replacement.length(), false);
    }

    private void copy() {
        // A secret buffer never copies, and an empty selection has nothing to copy.
        if (secret || start() == end()) return;
        try {
            String selected = value.substring(start(), end());
            // The injected clipboard takes precedence, and the AWT system clipboard is used only
            // when none was given.
            if (clipboard != null) clipboard.writeText(selected);
            else Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(selected), null);
        } catch (final Exception | AWTError ignored) {
            // No clipboard/display available.
        }
    }

    private void paste() {
        try {
            Object data = clipboard != null ? clipboard.readText()
                    : Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // Pasted text goes through insert, so it is cut to the room left and stopped at
            // control characters.
            if (data instanceof String text) insert(text);
        } catch (final Exception | AWTError ignored) {
            // No clipboard access.
        }
    }
}
