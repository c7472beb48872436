/*
 * TabDecorations.set installs one combined decoration on a HypixelTabStats port, built from the
 * suffix function of each owner. Suffixes of two owners are joined in the order they were set.
 * Clearing one owner with null keeps the other's suffix, and clearing the last owner makes the
 * port receive null.
 */
package neutron.core.portable.features.g2m2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import neutron.spi.port.HypixelTabStats;

class TabDecorationsTest {
    private HypixelTabStats.Decoration installed;

    @Test
    void modulesSharingThePortKeepEachOthersSuffix() {
        HypixelTabStats port = new HypixelTabStats() {
            @Override public void decorate(Decoration decoration) { installed = decoration; }
            @Override public Response fetch(UUID id, String name) { return null; }
        };
        Object stats = new Object(), bedwars = new Object();
        TabDecorations.set(port, stats, (id, name, display, badge) -> " [L10]");
        TabDecorations.set(port, bedwars, (id, name, display, badge) -> " [K1]");
        // The stats suffix comes first because that owner was set first.
        assertEquals(" [L10] [K1]", installed.suffix(null, "Steve", "Steve", true));
        TabDecorations.set(port, stats, null);
        assertEquals(" [K1]", installed.suffix(null, "Steve", "Steve", true));
        TabDecorations.set(port, bedwars, null);
        // With no owner left, decorate is called with null, not with an empty decoration.
        assertNull(installed);
    }
}
