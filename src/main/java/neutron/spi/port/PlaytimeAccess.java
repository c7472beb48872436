/*
 * Port that exposes the peer address, the game directory and the connection for playtime tracking.
 */
package neutron.spi.port;

import java.nio.file.Path;

public interface PlaytimeAccess {
    String peerAddress();
    Path gameDirectory();
    Object connection();
}
