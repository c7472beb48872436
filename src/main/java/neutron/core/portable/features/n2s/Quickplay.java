/*
 * Joins a game with one key: each of four slots pairs a game id with a key binding, and pressing
 * a bound key in a world sends "play <id>" through QuickplayAccess. claimsGameplayKey tells the
 * host which keys belong to a slot, so those presses do not also trigger the game's own binding.
 * Bindings are decoded in configure the same way Rewind decodes its key.
 */
package neutron.core.portable.features.n2s;

import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.module.config.StoredBinding;
import neutron.spi.GameAccess;
import neutron.spi.port.QuickplayAccess;

/** Hotkeys that queue into server games. */
final class Quickplay extends Feature {
    private static final String[] GAMES = {"bedwars_eight_one", "bedwars_four_four",
            "skywars_solo_normal", "duels_classic_duel"};
    /** Game ids are plain words, so a slot can never inject another command. */
    private static final Pattern GAME_ID = Pattern.compile("[A-Za-z0-9_]+");

    private final GameAccess game;
    private final QuickplayAccess access;
    private final int[] keys = new int[GAMES.length];

    Quickplay(GameAccess game, QuickplayAccess access) {
        super("Quickplay", QuickplayAccess.class);
        this.game = game;
        this.access = access;
        for (int slot = 1; slot <= GAMES.length; slot++) {
            define("Game " + slot, GAMES[slot - 1]);
            define("Game " + slot + " Key", 0);
        }
    }

    @Override public void configure(Map<String, Object> values) {
        super.configure(values);
        for (int slot = 1; slot <= keys.length; slot++)
            keys[slot - 1] = new StoredBinding(values, "Game " + slot + " Key", 0).value();
    }

    /** The slot whose key is binding and whose game id is valid, or -1. */
    private int slot(int binding) {
        for (int slot = 0; slot < keys.length; slot++) {
            if (binding != 0 && keys[slot] == binding
                    && GAME_ID.matcher(string("Game " + (slot + 1))).matches()) return slot;
        }
        return -1;
    }

    @Override public boolean claimsGameplayKey(int binding) {
        return slot(binding) >= 0;
    }

    @Override public void key(int binding, boolean pressed, boolean repeat) {
        int slot = slot(binding);
        if (!pressed || repeat || slot < 0 || !game.isInWorld() || access.activeWorld() == null) return;
        access.sendCommand("play " + string("Game " + (slot + 1)));
    }
}
