/*
 * Port that sends commands and exposes the game directory and the active world.
 */
package neutron.spi.port;

import java.nio.file.Path;

public interface QuickplayAccess {
    void sendCommand(String command);
    Path gameDirectory();
    Object activeWorld();
}
