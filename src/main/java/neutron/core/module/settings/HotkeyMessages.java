/*
 * Slot numbers start at zero but setting names start at one, so slot 0 is named "Message 1".
 */
package neutron.core.module.settings;

/** Builds the numbered free-text message slots used by hotkeys. */
public final class HotkeyMessages {
    private HotkeyMessages() {
    }

    public static StringSetting setting(int slot) {
        // The predicate rejects any text containing the given character; edge spaces are trimmed
        // only on text over 100 characters, letting it fit the limit.
        return new StringSetting("Message " + (slot + 1), "", 100, false,
                "Chat message or /command", value -> value.indexOf('\u00a7') < 0,
                value -> value.length() > 100 ? value.replaceAll("^ +| +$", "") : value);
    }
}
