/*
 * Stand-in version adapter, not a real one: the core's RewindAccess over the stand-in game: the
 * joined world, its connection and the game directory; observe hands the connection's incoming
 * packet frames to the observer until it is replaced or removed.
 */
package standin.adapter;

import java.nio.file.Path;
import java.util.function.Consumer;

import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.port.ReplayPacketTap;
import standin.game.Hooks;

final class RewindPort extends Port implements RewindAccess, Hooks {
    private Object observed;
    private Consumer<ReplayPacketTap.FrameBytes> observer;
    private int frames;

    RewindPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public Object connection() { return mc.connection; }

    @Override public Path gameDirectory() { return mc.gameDirectory.toPath(); }

    @Override
    public void observe(Object connection, Consumer<ReplayPacketTap.FrameBytes> observer) {
        if (this.observer == null && observer != null) mc.hooks.add(this);
        if (observer == null) mc.hooks.remove(this);
        this.observed = connection;
        this.observer = observer;
        say(observer == null ? "observe nothing" : "observe the connection");
    }

    @Override
    public void packet(Object connection, byte[] frame) {
        if (connection != observed) return;
        frames++;
        observer.accept(ReplayPacketTap.FrameBytes.encoded(frame));
    }
}
