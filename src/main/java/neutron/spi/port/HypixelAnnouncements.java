/*
 * Port for filtering announcement text with a predicate, sending commands and exposing the
 * connection object.
 */
package neutron.spi.port;

import java.util.function.Predicate;

public interface HypixelAnnouncements {
    void filter(Predicate<String> replacement);
    void sendCommand(String command);
    Object connection();
}
