/*
 * subscribe attaches a Sink and returns an AutoCloseable. The Sink receives login frames,
 * configuration and play frames, registry frames, failures with a diagnostic, and disconnects,
 * each as a packet object with its FrameBytes where there is one.
 */
package neutron.spi.port;

public interface ReplayPacketTap {
    enum Phase { CONFIGURATION, PLAY }

    interface FrameBytes {
        int readableBytes();
        void copyTo(byte[] destination);
        /** Wraps an already encoded packet. */
        static FrameBytes encoded(byte[] wire) {
            return new FrameBytes() {
                @Override public int readableBytes() { return wire.length; }
                @Override public void copyTo(byte[] destination) {
                    // Copies exactly destination.length bytes, so destination must be no longer
                    // than wire. A destination sized from readableBytes copies the whole packet.
                    System.arraycopy(wire, 0, destination, 0, destination.length);
                }
            };
        }
    }

    interface Sink {
        FrameBytes borrowDecoderInput(Object packet);
        void login(Object packet, FrameBytes frame);
        void frame(Object packet, Phase phase, FrameBytes frame, boolean borrowedUntilCallReturns);
        void registry(Object packet, FrameBytes frame);
        void failed(Object packet, String diagnostic);
        void disconnected(Object packet);
    }

    AutoCloseable subscribe(Sink destination) throws Exception;

}
