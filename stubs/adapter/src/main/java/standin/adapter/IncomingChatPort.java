/*
 * Stand-in version adapter, not a real one: IncomingChat over the stand-in game. While a listener
 * is installed it hears each chat line the game receives (the console's "chat TEXT"), as it
 * arrives and before the chat shows it.
 */
package standin.adapter;

import java.util.function.Consumer;

import neutron.spi.port.IncomingChat;
import standin.game.Hooks;

final class IncomingChatPort extends Port implements IncomingChat, Hooks {
    private Consumer<String> listener;

    IncomingChatPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void listen(Consumer<String> next) {
        listener = next;
        listen(next != null);
        say(next == null ? "listener removed" : "listener set");
    }

    @Override
    public boolean chat(String line) {
        listener.accept(line);
        return false;
    }
}
