/*
 * Port that samples movement and returns a ReplayPacketTap for the current world. Its Sink adds
 * begin, finish and abort snapshot callbacks to the tap's sink.
 */
package neutron.spi.port;

public interface ReplayWorldSnapshot {
    interface Sink extends ReplayPacketTap.Sink {
        void beginSnapshot(Object finishedPacket);
        void finishSnapshot(Object transitionPacket);
        void abortSnapshot(Object transitionPacket, String diagnostic);
    }

    void sampleMovement();

    ReplayPacketTap currentWorld(boolean complete, boolean sourceSlotCanBeReclaimed);

}
