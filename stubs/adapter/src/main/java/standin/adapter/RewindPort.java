/*
 * Stand-in version adapter, not a real one: the core's RewindAccess over the stand-in game: the
 * joined world, its connection and the game directory. observe hands the observer the frames the
 * stand-in server sends on the connection, as the replay tap makes them (ReplayTapPort): the
 * current world's state first, then what changes, until the observer is replaced or removed.
 */
package standin.adapter;

import java.nio.file.Path;
import java.util.function.Consumer;

import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

final class RewindPort extends Port implements RewindAccess {
    private AutoCloseable observed;
    private int frames;

    RewindPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public Object connection() { return mc.connection; }

    @Override public Path gameDirectory() { return mc.gameDirectory.toPath(); }

    @Override
    public void observe(Object connection, Consumer<ReplayPacketTap.FrameBytes> observer) {
        try {
            if (observed != null) observed.close();
            observed = null;
            ReplayPacketTap tap = observer == null || connection != mc.connection ? null
                    : adapter.feature(ReplayWorldSnapshot.class).map(world -> world.currentWorld(true, true)).orElse(null);
            if (tap != null) observed = tap.subscribe(new Frames(observer));
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
        say(observed == null ? "observe nothing" : "observe the connection");
    }

    /** Passes each frame of the connection on. */
    private final class Frames implements ReplayPacketTap.Sink {
        private final Consumer<ReplayPacketTap.FrameBytes> observer;

        Frames(Consumer<ReplayPacketTap.FrameBytes> observer) {
            this.observer = observer;
        }

        @Override
        public void frame(Object packet, ReplayPacketTap.Phase phase, ReplayPacketTap.FrameBytes frame, boolean borrowed) {
            frames++;
            observer.accept(frame);
        }

        @Override public ReplayPacketTap.FrameBytes borrowDecoderInput(Object packet) { return null; }
        @Override public void login(Object packet, ReplayPacketTap.FrameBytes frame) {}
        @Override public void registry(Object packet, ReplayPacketTap.FrameBytes frame) {}
        @Override public void failed(Object packet, String diagnostic) {}
        @Override public void disconnected(Object packet) {}
    }
}
