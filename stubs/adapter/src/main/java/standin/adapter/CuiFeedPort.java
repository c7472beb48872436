/*
 * Stand-in version adapter, not a real one: the WorldEdit CUI channel (worldedit:cui). On joining a
 * world the client announces CUI protocol 4 ("v|4") to the server; each message the server sends on
 * the channel (console "payload worldedit:cui TEXT") is printed and queued until the core drains it.
 */
package standin.adapter;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import neutron.core.portable.features.worldedit.CuiFeed;
import standin.game.Hooks;

final class CuiFeedPort extends Port implements CuiFeed, Hooks {
    static final String CHANNEL = "worldedit:cui";
    private final Queue<String> received = new ArrayDeque<>();
    private Object world;

    CuiFeedPort(StandInAdapter adapter) {
        super(adapter);
        // The client's side of the channel is there whether or not anything reads it.
        listen(true);
    }

    @Override
    public void tick() {
        if (mc.level != null && mc.level != world) say("sent " + CHANNEL + " v|4");
        world = mc.level;
    }

    @Override
    public void payload(String channel, String text) {
        if (!channel.equals(CHANNEL)) return;
        say("received " + text);
        received.add(text);
    }

    @Override
    public void drain(Consumer<String> sink) {
        for (String message; (message = received.poll()) != null; ) sink.accept(message);
    }

    @Override
    public void reset() {
        received.clear();
    }
}
