/*
 * Defines the operations on one replay directory; at returns the directory-backed implementation,
 * whose path arguments must name .nrp or .mcpr recordings directly inside that directory.
 */
package neutron.core.replay.format;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Listing, metadata, and streaming access for one replay save directory. */
public interface ReplayLibrary {
   Path directory();

   List<ReplayEntry> list() throws IOException;

   ReplayMeta readMeta(Path file) throws IOException;

   Path rename(Path file, String name) throws IOException;

   void delete(Path file) throws IOException;

   ReplayReader open(Path file) throws IOException;

   static ReplayLibrary at(Path directory) {
      return new DirReplayLibrary(directory);
   }
}
