/*
 * Stand-in version adapter, not a real one: what a Hypixel server shows the stand-in game. The
 * sidebar is the world's sidebar (its world stands for the game being played); recent messages are
 * the received chat lines, each wrapped once and handed out as the same Message afterwards (the
 * last 100); the announcement filter keeps a line it matches off the chat display and prints it as
 * hidden; commands are printed as sent; the connection is the game's.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.spi.port.HypixelAnnouncements;
import neutron.spi.port.HypixelMessages;
import neutron.spi.port.HypixelSidebar;
import standin.game.Hooks;

final class HypixelServerPort extends Port implements HypixelAnnouncements, HypixelMessages, HypixelSidebar, Hooks {
    private static final int KEPT = 100;
    private Predicate<String> filter;
    private final List<Message> messages = new ArrayList<>();
    private int wrapped;

    HypixelServerPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public String title() { return mc.level == null ? null : mc.level.sidebarTitle; }

    @Override public List<String> rows() { return mc.level == null ? List.of() : List.copyOf(mc.level.sidebar); }

    @Override
    public List<Message> recent() {
        for (; wrapped < mc.chat.size(); wrapped++) messages.add(new Message(mc.chat.get(wrapped)));
        if (messages.size() > KEPT) messages.subList(0, messages.size() - KEPT).clear();
        return List.copyOf(messages);
    }

    @Override
    public void filter(Predicate<String> replacement) {
        filter = replacement;
        listen(replacement != null);
        say(replacement == null ? "filter off" : "filter on");
    }

    @Override
    public boolean chat(String line) {
        if (filter == null || !filter.test(line)) return false;
        say("hid: " + line);
        return true;
    }

    @Override
    public void sendCommand(String command) {
        say("command " + command);
    }

    @Override
    public Object connection() {
        return mc.connection;
    }
}
