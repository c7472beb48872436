/*
 * Stand-in version adapter, not a real one: PlaytimeAccess over the stand-in game: the connection
 * of the joined world (a new one each join, null out of a world), the server's address as
 * host:port (25565 when the address names none; "local" in singleplayer) and the game directory.
 */
package standin.adapter;

import java.nio.file.Path;

import neutron.spi.port.PlaytimeAccess;

final class PlaytimePort extends Port implements PlaytimeAccess {
    PlaytimePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public String peerAddress() {
        if (mc.connection == null) return null;
        if (mc.serverAddress == null) return "local";
        return mc.serverAddress.contains(":") ? mc.serverAddress : mc.serverAddress + ":25565";
    }

    @Override
    public Path gameDirectory() {
        return mc.gameDirectory.toPath();
    }

    @Override
    public Object connection() {
        return mc.connection;
    }
}
