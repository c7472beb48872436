/*
 * Stand-in version adapter, not a real one: ChatOutput over the stand-in game. In a world a text
 * is sent to the server, as a command when it starts with "/", and printed as sent:
 * "[ChatOutput] chat Hello!", "[ChatOutput] command /spawn"; the port keeps what it sent. Out of a
 * world there is no server to send to and nothing is sent.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;

import neutron.spi.port.ChatOutput;

final class ChatOutputPort extends Port implements ChatOutput {
    private final List<String> sent = new ArrayList<>();

    ChatOutputPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public boolean send(String text) {
        if (mc.connection == null) return false;
        sent.add(text);
        say((text.startsWith("/") ? "command " : "chat ") + text);
        return true;
    }
}
