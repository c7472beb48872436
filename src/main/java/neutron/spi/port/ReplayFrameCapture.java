/*
 * Port for capturing replay frames. captureReplayFrame completes asynchronously with Pixels.
 * beginReplayProjection may open a Projection, closed with close, which reports the last render
 * time and whether terrain is ready.
 */
package neutron.spi.port;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

public interface ReplayFrameCapture {
    Path gameDirectory() throws Exception;
    final class Pixels {
        public final int width, height; public final int[] argb;
        public Pixels(int width, int height, int[] argb) {
            // Width and height must be positive and argb must be exactly width*height long. The
            // long cast keeps a size like 50000*50000 from overflowing int before the comparison.
            if (width <= 0 || height <= 0 || argb == null || (long) width * height != argb.length) {
                throw new IllegalArgumentException("Invalid framebuffer dimensions");
            }
            this.width = width; this.height = height; this.argb = argb;
        }
    }
    /**
     * Returns null by default, so callers must handle having no projection.
     */
    default Projection beginReplayProjection(int width, int height) throws Exception { return null; }
    interface Projection extends AutoCloseable {
        /**
         * Returns -1 by default, and terrainReady returns true by default.
         */
        default long lastRenderNanos() throws Exception { return -1L; }
        default boolean terrainReady() throws Exception { return true; }
        @Override void close();
    }
    CompletableFuture<Pixels> captureReplayFrame() throws Exception;
}
