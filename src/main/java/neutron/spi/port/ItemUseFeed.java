/*
 * Port that sets a listener for item-use events as strings and exposes the session object.
 */
package neutron.spi.port;

import java.util.function.Consumer;

public interface ItemUseFeed {
    void setUseListener(Consumer<String> listener);
    Object session();
}
