/*
 * Builds NickHider over a GameAccess proxy that answers every method with "Steve", which the test
 * uses as the player's name. rewrite replaces that name only where it stands as a whole word, so
 * "Steve2" is left alone. The "$1" in the nickname is inserted literally rather than as a regex
 * group reference.
 */
package neutron.core.portable.features.n2s;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import neutron.spi.GameAccess;

class NickHiderTest {
    @Test
    void replacesOnlyWholeNames() {
        GameAccess game = (GameAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GameAccess.class}, (proxy, method, args) -> "Steve");
        NickHider hider = new NickHider(game, null);
        Map<String, Object> settings = new HashMap<>();
        settings.put("Nickname", "$1 Hidden");
        hider.configure(settings);
        assertEquals("<$1 Hidden> hi Steve2, $1 Hidden!",
                hider.rewrite("<Steve> hi Steve2, Steve!"));
        // configure is not called again, yet the empty nickname takes effect, so the hider reads
        // the settings map when it rewrites.
        settings.put("Nickname", "");
        assertEquals("<Steve>", hider.rewrite("<Steve>"));
    }
}
