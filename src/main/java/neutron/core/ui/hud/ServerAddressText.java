/*
 * Chooses the Server Address text; the singleplayer supplier is queried only when the address is
 * null or empty.
 */
package neutron.core.ui.hud;

import java.util.function.BooleanSupplier;

/** Formats the Server Address HUD row, falling back to "Singleplayer" in a world and "Address --" otherwise. */
public final class ServerAddressText {

    private ServerAddressText() {}

    public static String display(String address, boolean showPort, BooleanSupplier singlePlayer) {
        if (address == null || address.isEmpty())
            return singlePlayer.getAsBoolean() ? "Singleplayer" : "Address --";
        return showPort ? address : withoutPort(address);
    }

    static String withoutPort(String address) {
        int port = address.lastIndexOf(':');
        // A colon at index 0 or at the very end leaves no host or no port to split off.
        if (port <= 0 || port == address.length() - 1) return address;
        if (address.indexOf(':') != port && (!address.startsWith("[") || address.charAt(port - 1) != ']'))
            return address; // an unbracketed IPv6 literal has no unambiguous port separator
        // Only an all-digit tail counts as a port; for example "host:25565" becomes "host".
        for (int i = port + 1; i < address.length(); i++)
            if (!Character.isDigit(address.charAt(i))) return address;
        return address.substring(0, port);
    }
}
