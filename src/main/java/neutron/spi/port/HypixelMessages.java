/*
 * Port that returns recent messages, each wrapped as a Message holding only its text.
 */
package neutron.spi.port;

import java.util.List;

public interface HypixelMessages {
    List<Message> recent();
    final class Message {
        public final String text;
        public Message(String text) { this.text=text; }
    }
}
