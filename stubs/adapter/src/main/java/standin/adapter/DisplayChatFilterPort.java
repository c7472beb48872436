/*
 * Stand-in version adapter, not a real one: the chat display filter. Each received line is tested
 * with the installed predicate; a line it matches is not added to the chat shown and is printed as
 * hidden.
 */
package standin.adapter;

import java.util.function.Predicate;

import neutron.spi.port.DisplayChatFilter;
import standin.game.Hooks;

final class DisplayChatFilterPort extends Port implements DisplayChatFilter, Hooks {
    private Predicate<String> hidden;

    DisplayChatFilterPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void hideWhen(Predicate<String> dropChat) {
        hidden = dropChat;
        listen(dropChat != null);
    }

    @Override
    public boolean chat(String line) {
        if (!hidden.test(line)) return false;
        say("hid: " + line);
        return true;
    }
}
