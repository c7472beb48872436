/*
 * Shared contract of the NRP and MCPR readers: meta is ready once the reader is constructed, reset
 * rewinds, next streams records until it returns null, and close releases the file.
 */
package neutron.core.replay.format;

import java.io.Closeable;
import java.io.IOException;

/**
 * One opened replay file: metadata is available immediately, records stream on demand.
 */
public interface ReplayReader extends Closeable {
   ReplayMeta meta();

   void reset() throws IOException;

   /** @return the next record in stored order, or null at end of recording. */
   ReplayRecord next() throws IOException;

   /** Total duration in nanoseconds. */
   long durationNanos();

   /** Whether record timestamps never decrease; false unless the reader knows they do. */
   default boolean timestampsOrdered() {
      // Callers must assume unordered timestamps unless a reader overrides this.
      return false;
   }

   @Override
   void close() throws IOException;
}
