/*
 * open starts a Session from a source name, a version, a settings map and the initial frames.
 * Further frames are then fed in with accept, each tagged with a Phase, a registry flag and raw
 * bytes.
 */
package neutron.spi.port;

import java.util.Map;

public interface ReplayPlayback {
    enum Phase { LOGIN, CONFIGURATION, PLAY }
    final class Frame {
        public final Phase phase; public final boolean registry; public final byte[] bytes;
        public Frame(Phase phase,boolean registry,byte[] bytes){this.phase=phase;this.registry=registry;this.bytes=bytes;}
    }
    Session open(String from,int fromVersion,Map<String,String> settings,Iterable<Frame> frames) throws Exception;

    interface Session extends AutoCloseable {
        void accept(Frame frame) throws Exception;
        default void sourceHeld(boolean held) throws Exception {}
        default boolean ownEntityIterations() throws Exception { return false; }
        /**
         * Throws UnsupportedOperationException by default, while ownEntityIterations returns false
         * by default, so the two must be overridden together.
         */
        default void tickEntities() throws Exception { throw new UnsupportedOperationException(); }
        default void presentTimeline() throws Exception {}
        @Override void close() throws Exception;
    }
}
