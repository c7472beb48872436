/*
 * Port that registers a listener receiving incoming chat lines as strings.
 */
package neutron.spi.port;

import java.util.function.Consumer;

public interface IncomingChat {
    void listen(Consumer<String> listener);
}
