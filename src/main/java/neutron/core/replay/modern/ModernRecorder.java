/*
 * Records one connection from a ReplayPacketTap into a phased NRP file. open subscribes a sink to
 * the tap; the tap's callbacks, usually on the connection thread, append records, and close
 * unsubscribes and publishes the file. Login packets become LOGIN records and configuration and
 * play packets keep their phase. The first play packet outside a world snapshot is the join, and a
 * BOOTSTRAP_END record follows it; a snapshot's synthetic packets end with BOOTSTRAP_END at
 * finishSnapshot instead. Failed or oversized packets are counted as dropped in the footer. The
 * file is written under a hidden temporary name and moved to the target only once it holds a
 * join, so the library never lists an empty or half-written recording.
 */
package neutron.core.replay.modern;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.replay.format.v2.PhasedNrp;
import neutron.spi.port.ReplayPacketTap;
import neutron.spi.port.ReplayWorldSnapshot;

final class ModernRecorder implements ReplayWorldSnapshot.Sink {
    private final Path target;
    private final Path temporary;
    private final int protocol;
    private final String release;
    private final DataOutputStream output;
    private AutoCloseable subscription;
    /** Null until the first captured packet, which writes the header and sets the time base. */
    private PhasedNrp.Writer writer;
    private long startNanos;
    private boolean snapshotting;
    private boolean joined;
    private long dropped;
    /** The first capture failure, reported by close. */
    private IOException failure;
    private volatile boolean ending;
    private volatile boolean closed;

    private ModernRecorder(Path target, int protocol, String release) throws IOException {
        this.target = target;
        this.protocol = protocol;
        this.release = release;
        temporary = Files.createTempFile(target.getParent(), ".replay-", ".tmp");
        output = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temporary)));
    }

    /**
     * A snapshot tap may deliver the current world from inside subscribe, so the recorder is
     * complete before it subscribes. If subscribing fails, the temporary file is removed.
     */
    static ModernRecorder open(Path target, int protocol, String release, ReplayPacketTap source)
            throws Exception {
        ModernRecorder recorder = new ModernRecorder(target, protocol, release);
        try {
            recorder.subscription = source.subscribe(recorder);
        } catch (Exception | Error e) {
            recorder.discard();
            throw e;
        }
        return recorder;
    }

    /** True once capture has begun: a packet arrived or a snapshot started. */
    synchronized boolean started() { return writer != null; }
    /** True once the connection ended or capture failed; the owner then closes the recorder. */
    boolean ending() { return ending; }
    boolean closed() { return closed; }

    /**
     * Unsubscribes outside the lock, so a tap that waits for its connection thread cannot
     * deadlock with a callback. A failed unsubscribe leaves the recorder open for a retry. Then
     * the file is finished: with a join it gets its footer and moves to the target; without one
     * it is deleted. A capture failure, or a capture that began but never joined, is thrown after
     * closed is set.
     */
    void close() throws Exception {
        AutoCloseable tap;
        synchronized (this) {
            if (closed) return;
            tap = subscription;
        }
        if (tap != null) tap.close();
        synchronized (this) {
            subscription = null;
            closed = true;
            ending = true;
            if (failure == null && joined) {
                try {
                    writer.finish(dropped);
                    output.close();
                    Files.move(temporary, target);
                    return;
                } catch (IOException e) {
                    failure = e;
                }
            }
            discard();
            if (failure != null) throw failure;
            if (writer != null) throw new IOException("Missing replay join");
        }
    }

    private void discard() throws IOException {
        try { output.close(); } finally { Files.deleteIfExists(temporary); }
    }

    /** Starts the capture on its first packet, writing the header with the start time. */
    private boolean begin() {
        if (closed || ending) return false;
        if (writer == null) try {
            Map<String, String> properties = new LinkedHashMap<>();
            properties.put(PhasedNrp.RELEASE, release);
            writer = new PhasedNrp.Writer(output,
                    new PhasedNrp.Header(protocol, System.currentTimeMillis(), properties));
            startNanos = System.nanoTime();
        } catch (IOException e) {
            fail(e);
            return false;
        }
        return true;
    }

    /** Returns whether the packet was written. */
    private boolean record(PhasedNrp.Kind kind, PhasedNrp.Phase phase, ReplayPacketTap.FrameBytes frame) {
        if (!begin()) return false;
        // Copied during the call, so a frame borrowed until the call returns is safe to keep.
        int size = frame == null ? -1 : frame.readableBytes();
        if (size < 0 || size > PhasedNrp.MAX_PAYLOAD) { dropped++; return false; }
        byte[] payload = new byte[size];
        frame.copyTo(payload);
        return write(kind, phase, payload);
    }

    private boolean write(PhasedNrp.Kind kind, PhasedNrp.Phase phase, byte[] payload) {
        try {
            writer.write(kind, phase, System.nanoTime() - startNanos, payload);
            return true;
        } catch (IOException e) {
            fail(e);
            return false;
        }
    }

    private void fail(IOException e) {
        if (failure == null) failure = e;
        ending = true;
    }

    private void join() {
        joined = true;
        write(PhasedNrp.Kind.BOOTSTRAP_END, PhasedNrp.Phase.PLAY, new byte[0]);
    }

    /** The recorder keeps no decoder input of its own to lend. */
    @Override public ReplayPacketTap.FrameBytes borrowDecoderInput(Object packet) { return null; }

    @Override public synchronized void login(Object packet, ReplayPacketTap.FrameBytes frame) {
        record(PhasedNrp.Kind.PACKET, PhasedNrp.Phase.LOGIN, frame);
    }

    @Override public synchronized void frame(Object packet, ReplayPacketTap.Phase phase,
                                             ReplayPacketTap.FrameBytes frame, boolean borrowedUntilCallReturns) {
        if (record(PhasedNrp.Kind.PACKET, PhasedNrp.Phase.valueOf(phase.name()), frame)
                && phase == ReplayPacketTap.Phase.PLAY && !joined && !snapshotting) join();
    }

    @Override public synchronized void registry(Object packet, ReplayPacketTap.FrameBytes frame) {
        record(PhasedNrp.Kind.REGISTRY, PhasedNrp.Phase.CONFIGURATION, frame);
    }

    @Override public synchronized void failed(Object packet, String diagnostic) {
        if (!closed && !ending) dropped++;
    }

    @Override public synchronized void disconnected(Object packet) { ending = true; }

    @Override public synchronized void beginSnapshot(Object finishedPacket) {
        if (begin()) snapshotting = true;
    }

    @Override public synchronized void finishSnapshot(Object transitionPacket) {
        if (!snapshotting || closed || ending) return;
        snapshotting = false;
        join();
    }

    @Override public synchronized void abortSnapshot(Object transitionPacket, String diagnostic) {
        snapshotting = false;
        fail(new IOException("Replay snapshot failed: " + diagnostic));
    }
}
