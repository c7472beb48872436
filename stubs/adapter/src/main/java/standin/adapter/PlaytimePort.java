/*
 * Stand-in version adapter, not a real one: the connection facts and the game's folder. The
 * connection is the joined world (one per join, none outside), its peer the server's address.
 */
package standin.adapter;

import java.nio.file.Path;

import neutron.spi.port.PlaytimeAccess;

final class PlaytimePort extends Port implements PlaytimeAccess {
    PlaytimePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public String peerAddress() { return mc.serverAddress; }

    @Override public Path gameDirectory() { return mc.gameDirectory.toPath(); }

    @Override public Object connection() { return mc.level; }
}
