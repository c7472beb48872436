/*
 * Replaces the local player's name with the Nickname setting in every name the game shows, through
 * a rewrite installed on NicknameAccess while enabled. Only whole names are replaced, so a longer
 * name that merely starts with the player's name stays intact. The nametag supplier tells the
 * adapter whether the player's own nametag is rewritten as well.
 */
package neutron.core.portable.features.n2s;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.spi.GameAccess;
import neutron.spi.port.NicknameAccess;

/** Hides the player's own name behind a nickname. */
final class NickHider extends Feature {
    private final GameAccess game;
    private final NicknameAccess access;
    /** The name the cached pattern matches; rebuilt when the player's name changes. */
    private String name;
    private Pattern pattern;

    NickHider(GameAccess game, NicknameAccess access) {
        super("Nick Hider", NicknameAccess.class);
        this.game = game;
        this.access = access;
        define("Nickname", "You");
        define("Hide in Nametag", true);
    }

    @Override public void enable() { access.policy(this::rewrite, () -> on("Hide in Nametag")); }

    @Override public void disable() { access.policy(null, null); }

    /** The text with each whole occurrence of the player's name replaced; an empty Nickname changes nothing. */
    String rewrite(String text) {
        String player = game.playerName(), nickname = string("Nickname");
        if (text == null || player == null || player.isEmpty() || nickname.isEmpty()) return text;
        if (!player.equals(name)) {
            pattern = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(player) + "(?![A-Za-z0-9_])");
            name = player;
        }
        return pattern.matcher(text).replaceAll(Matcher.quoteReplacement(nickname));
    }
}
