/*
 * Supplies the world, connection and game directory as plain objects, and subscribes a consumer to
 * a connection's frame bytes.
 */
package neutron.core.replay.rewind;

import java.nio.file.Path;
import java.util.function.Consumer;

import neutron.spi.port.ReplayPacketTap;

public interface RewindAccess {
    Object world();

    Object connection();

    Path gameDirectory();

    void observe(Object connection, Consumer<ReplayPacketTap.FrameBytes> observer);
}
