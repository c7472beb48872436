/*
 * Lifecycle shared by the export outputs: call begin once, writeFrame for each frame, then finish
 * to publish, or close or stop to abandon the export. stop does its cleanup on a daemon thread.
 */
package neutron.core.replay.export;

import java.io.IOException;
import java.nio.file.Path;

public interface FrameSink {
    void begin(ExportSettings settings, Path output) throws IOException;
    void writeFrame(int frameIndex, Frame frame) throws IOException;
    Path finish() throws IOException;
    void close();
    /** Cleans up on a background thread so the caller does not wait for it. */
    default Path stop() {
        cleanupAsync(this::close);
        return null;
    }

    /**
     * The thread is a daemon, so pending cleanup never keeps the JVM alive. Runtime and linkage
     * failures are printed to stderr; other errors escape the thread.
     */
    static void cleanupAsync(Runnable cleanup) {
        Thread thread = new Thread(() -> {
            try {
                cleanup.run();
            } catch (RuntimeException | LinkageError failure) {
                // Cleanup failures are only logged.
                System.err.println("[Neutron] Could not clean up replay export: " + failure);
            }
        }, "Neutron-ReplayExportCleanup");
        thread.setDaemon(true);
        thread.start();
    }
}
