/*
 * Translates key and mouse-button codes between one shared legacy code space and each backend's
 * native codes. The static block calls key() once per row, which stores the row's name in NAMES
 * and its native codes in both constants' arrays. Lookups then index those arrays directly, with 0
 * meaning no mapping. Mouse buttons are never stored; fromButton and toButton compute them into
 * negative legacy codes starting at -100.
 */
package neutron.core.portable.input;

import java.util.OptionalInt;

/**
 * Maps backend-neutral legacy input codes to native input codes, for GLFW and SDL3.
 * Built once from one table of legacy key codes; both backends index the same data.
 */
public enum KeyTable {
    /**
     * The argument is how many mouse buttons the constant accepts: native 0..7 for GLFW and 1..32
     * for SDL3, given their different first index.
     */
    GLFW(8),
    SDL3(32);

    private final int buttonCount;
    /**
     * Indexed by legacy code and holds the native code, or 0 when none is registered; legacy codes
     * must stay below 256 because key() indexes this array and NAMES directly.
     */
    private final int[] nativeByLegacy = new int[256];
    /**
     * Reverse table indexed by native code; 512 slots cover the largest native code in the static
     * block (348). If two legacy codes shared a native code, the row registered later would win
     * here.
     */
    private final int[] legacyByNative = new int[512];

    KeyTable(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    public OptionalInt fromKey(int nativeKey) {
        return lookup(legacyByNative, nativeKey);
    }

    public OptionalInt toKey(int legacy) {
        return lookup(nativeByLegacy, legacy);
    }

    private static OptionalInt lookup(int[] table, int code) {
        // Treating 0 as absent is why legacy 0 (None) is never stored and why native 0 can never
        // map; bad codes give empty instead of an exception.
        if (code < 0 || code >= table.length || table[code] == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(table[code]);
    }

    /** Mouse buttons share the keybind code space via a reserved range starting at -100. */
    public OptionalInt fromButton(int nativeButton) {
        int first = this == GLFW ? 0 : 1; // GLFW 0-based; SDL 1-based
        if (nativeButton < first || nativeButton >= first + buttonCount) {
            return OptionalInt.empty();
        }
        // Example: SDL3 button 3 gives index 2, swapped to 1, so -99; GLFW button 2 keeps index 2
        // and gives -98.
        return OptionalInt.of(-100 + buttonIndex(nativeButton - first));
    }

    public OptionalInt toButton(int legacy) {
        // Only -100 up to -100 + buttonCount - 1 pass; keyboard codes give empty.
        if (legacy < -100 || legacy >= -100 + buttonCount) {
            return OptionalInt.empty();
        }
        int first = this == GLFW ? 0 : 1;
        // buttonIndex swaps 1 and 2 in both directions, so this inverts fromButton: SDL3 legacy
        // -99 gives index 1, swapped to 2, so native 3.
        return OptionalInt.of(first + buttonIndex(legacy - -100));
    }

    /** SDL orders middle and right mouse buttons opposite of GLFW. */
    private int buttonIndex(int index) {
        if (this == SDL3) {
            if (index == 1) return 2;
            if (index == 2) return 1;
        }
        return index;
    }

    public static String displayName(int legacy) {
        if (legacy == 0) {
            return "None";
        }
        // Covers all of -100..-1 whatever the backend's button count, numbered from 1: -100 is
        // Button 1, -99 is Button 2; codes below -100 fall through to the Key form.
        if (legacy < 0 && legacy >= -100) {
            return "Button " + (legacy - -100 + 1);
        }
        // Only codes with a row in the static block have a name, including rows that have no
        // native code on either backend.
        if (legacy > 0 && legacy < NAMES.length && NAMES[legacy] != null) {
            return NAMES[legacy];
        }
        return "Key " + legacy;
    }

    /**
     * One row per key, named by legacy code. {@code glfw} is the GLFW code, or
     * {@code -1} where GLFW has no code. {@code sdl} is the SDL3 scancode, or
     * {@code -1} where SDL3 has none. {@code 0} (None) is omitted. Note SDL3
     * follows USB HID order, not GLFW's, so the two tables assign different
     * numbers to the same key.
     */
    private static final String[] NAMES = new String[256];

    /**
     * Only valid from the static block: it needs both enum constants to exist, which holds because
     * Java initialises enum constants before NAMES and the static block.
     */
    private static void key(int legacy, int glfw, int sdl, String name) {
        NAMES[legacy] = name;
        GLFW.index(legacy, glfw);
        SDL3.index(legacy, sdl);
    }

    private void index(int legacy, int nativeKey) {
        // Skipping non-positive codes lets a row pass -1 for a missing key, so its name is still
        // registered while both arrays keep 0.
        if (nativeKey > 0) {
            nativeByLegacy[legacy] = nativeKey;
            legacyByNative[nativeKey] = legacy;
        }
    }

    //@formatter:off
    static {
    //  legacy  GLFW  SDL3 scancode   name
    key(  1, 256,  41,  "ESCAPE");
    key(  2,  49,  30,  "1");
    key(  3,  50,  31,  "2");
    key(  4,  51,  32,  "3");
    key(  5,  52,  33,  "4");
    key(  6,  53,  34,  "5");
    key(  7,  54,  35,  "6");
    key(  8,  55,  36,  "7");
    key(  9,  56,  37,  "8");
    key( 10,  57,  38,  "9");
    key( 11,  48,  39,  "0");
    key( 12,  45,  45,  "MINUS");
    key( 13,  61,  46,  "EQUALS");
    key( 14, 259,  42,  "BACK");
    key( 15, 258,  43,  "TAB");
    key( 16,  81,  20,  "Q");
    key( 17,  87,  26,  "W");
    key( 18,  69,  8,   "E");
    key( 19,  82,  21,  "R");
    key( 20,  84,  23,  "T");
    key( 21,  89,  28,  "Y");
    key( 22,  85,  24,  "U");
    key( 23,  73,  12,  "I");
    key( 24,  79,  18,  "O");
    key( 25,  80,  19,  "P");
    key( 26,  91,  47,  "LBRACKET");
    key( 27,  93,  48,  "RBRACKET");
    key( 28, 257,  40,  "RETURN");
    key( 29, 341,  224, "LCONTROL");
    key( 30,  65,  4,   "A");
    key( 31,  83,  22,  "S");
    key( 32,  68,  7,   "D");
    key( 33,  70,  9,   "F");
    key( 34,  71,  10,  "G");
    key( 35,  72,  11,  "H");
    key( 36,  74,  13,  "J");
    key( 37,  75,  14,  "K");
    key( 38,  76,  15,  "L");
    key( 39,  59,  51,  "SEMICOLON");
    key( 40,  39,  52,  "APOSTROPHE");
    key( 41,  96,  53,  "GRAVE");
    key( 42, 340,  225, "Left Shift");
    key( 43,  92,  49,  "BACKSLASH");
    key( 44,  90,  29,  "Z");
    key( 45,  88,  27,  "X");
    key( 46,  67,  6,   "C");
    key( 47,  86,  25,  "V");
    key( 48,  66,  5,   "B");
    key( 49,  78,  17,  "N");
    key( 50,  77,  16,  "M");
    key( 51,  44,  54,  "COMMA");
    key( 52,  46,  55,  "PERIOD");
    key( 53,  47,  56,  "SLASH");
    key( 54, 344,  229, "Right Shift");
    key( 55, 332,  85,  "MULTIPLY");
    key( 56, 342,  226, "LMENU");
    key( 57,  32,  44,  "SPACE");
    key( 58, 280,  57,  "CAPITAL");
    key( 59, 290,  58,  "F1");
    key( 60, 291,  59,  "F2");
    key( 61, 292,  60,  "F3");
    key( 62, 293,  61,  "F4");
    key( 63, 294,  62,  "F5");
    key( 64, 295,  63,  "F6");
    key( 65, 296,  64,  "F7");
    key( 66, 297,  65,  "F8");
    key( 67, 298,  66,  "F9");
    key( 68, 299,  67,  "F10");
    key( 69, 282,  83,  "NUMLOCK");
    key( 70, 281,  71,  "SCROLL");
    key( 71, 327,  95,  "NUMPAD7");
    key( 72, 328,  96,  "NUMPAD8");
    key( 73, 329,  97,  "NUMPAD9");
    key( 74, 333,  86,  "SUBTRACT");
    key( 75, 324,  92,  "NUMPAD4");
    key( 76, 325,  93,  "NUMPAD5");
    key( 77, 326,  94,  "NUMPAD6");
    key( 78, 334,  87,  "ADD");
    key( 79, 321,  89,  "NUMPAD1");
    key( 80, 322,  90,  "NUMPAD2");
    key( 81, 323,  91,  "NUMPAD3");
    key( 82, 320,  98,  "NUMPAD0");
    key( 83, 330,  99,  "DECIMAL");
    key( 87, 300,  68,  "F11");
    key( 88, 301,  69,  "F12");
    key(100, 302,  104, "F13");
    key(101, 303,  105, "F14");
    key(102, 304,  106, "F15");
    key(103, 305,  107, "F16");
    key(104, 306,  108, "F17");
    key(105, 307,  109, "F18");
    // Rows with -1 on both sides only supply a display name; toKey and fromKey give empty for them
    // on either backend.
    key(112,  -1,  -1,  "KANA");
    key(113, 308,  110, "F19");
    key(121,  -1,  -1,  "CONVERT");
    key(123,  -1,  -1,  "NOCONVERT");
    key(125,  -1,  -1,  "YEN");
    key(141, 336,  103, "NUMPADEQUALS");
    key(144,  -1,  -1,  "CIRCUMFLEX");
    key(145,  -1,  -1,  "AT");
    key(146,  -1,  -1,  "COLON");
    key(147,  -1,  -1,  "UNDERLINE");
    key(148,  -1,  -1,  "KANJI");
    key(149,  -1,  -1,  "STOP");
    key(150,  -1,  -1,  "AX");
    key(151,  -1,  -1,  "UNLABELED");
    key(156, 335,  88,  "NUMPADENTER");
    key(157, 345,  228, "RCONTROL");
    key(167,  -1,  -1,  "SECTION");
    // Here and in some later rows only SDL3 has a code, so the key maps on SDL3 alone; 258 near
    // the end still fits the 512-slot reverse array.
    key(179,  -1,  133, "NUMPADCOMMA");
    key(181, 331,  84,  "DIVIDE");
    key(183, 283,  70,  "SYSRQ");
    key(184, 346,  230, "RMENU");
    key(196,  -1,  -1,  "FUNCTION");
    key(197, 284,  72,  "PAUSE");
    key(199, 268,  74,  "HOME");
    key(200, 265,  82,  "UP");
    key(201, 266,  75,  "PRIOR");
    key(203, 263,  80,  "LEFT");
    key(205, 262,  79,  "RIGHT");
    key(207, 269,  77,  "END");
    key(208, 264,  81,  "DOWN");
    key(209, 267,  78,  "NEXT");
    key(210, 260,  73,  "INSERT");
    key(211, 261,  76,  "DELETE");
    key(218,  -1,  156, "CLEAR");
    key(219, 343,  227, "LMETA");
    key(220, 347,  231, "RMETA");
    key(221, 348,  101, "APPS");
    key(222,  -1,  102, "POWER");
    key(223,  -1,  258, "SLEEP");
    }
    //@formatter:on
}
