/*
 * Text rules shared by the Hypixel modules: whether a server address is a Hypixel host, and chat
 * or tab text with its formatting codes removed.
 */
package neutron.core.features.hypixelmod;

import java.util.Locale;
import java.util.regex.Pattern;

/** Host-neutral Hypixel address and text helpers. */
public final class HypixelText {
    /**
     * The host itself or any subdomain, an optional trailing dot and an optional port.
     */
    private static final Pattern HYPIXEL_HOST =
            Pattern.compile("(?:[a-z0-9-]+\\.)*hypixel\\.net\\.?(?::[0-9]{1,5})?");
    private static final Pattern FORMATTING = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private HypixelText() {}

    /** Whether the address names a Hypixel host; null is not one. */
    public static boolean isHypixel(String address) {
        // Example: " MC.Hypixel.net:25565 " trims and lowercases to a match.
        return address != null
                && HYPIXEL_HOST.matcher(address.trim().toLowerCase(Locale.ROOT)).matches();
    }

    /** The text without its formatting codes, so "§a[MVP] Steve" becomes "[MVP] Steve". */
    public static String clean(String text) {
        return FORMATTING.matcher(text).replaceAll("");
    }
}
