/*
 * Stand-in version adapter, not a real one: NicknameAccess over the stand-in game. While a rewrite
 * is installed it applies to every line the game shows (chat, tab list, sidebar) and, when the
 * nametag supplier says so, to the player's own nametag. Each line it changes prints once.
 */
package standin.adapter;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import neutron.spi.port.NicknameAccess;
import standin.game.Hooks;
import standin.game.Nametag;

final class NicknamePort extends Port implements NicknameAccess, Hooks {
    private UnaryOperator<String> rewrite;
    private BooleanSupplier nametags;
    private final Set<String> printed = new HashSet<>();

    NicknamePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(UnaryOperator<String> rewrite, BooleanSupplier nametags) {
        listen(rewrite != null);
        this.rewrite = rewrite;
        this.nametags = nametags;
        printed.clear();
        say("policy " + (rewrite == null ? "removed" : "installed"));
    }

    @Override
    public String shownText(String text) {
        String shown = rewrite.apply(text);
        if (!shown.equals(text) && printed.add(text)) say("\"" + text + "\" -> \"" + shown + "\"");
        return shown;
    }

    @Override
    public void nametag(Nametag tag) {
        if (tag.own && nametags.getAsBoolean()) tag.text = shownText(tag.text);
    }
}
