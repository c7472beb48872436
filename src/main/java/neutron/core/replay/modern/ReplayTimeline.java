/*
 * Reads recording files to work out their playable duration and the details shown in a listing.
 * Revision 3 files are scanned record by record here, and other revisions go through
 * ReplayLibrary's metadata reader.
 */
package neutron.core.replay.modern;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import neutron.core.replay.format.ReplayEntry;
import neutron.core.replay.format.ReplayLibrary;
import neutron.core.replay.format.ReplayMeta;
import neutron.core.replay.format.v2.PhasedNrp;

final class ReplayTimeline {
   /**
    * With rejectDrops set, a recording that reports any dropped records fails instead of returning
    * a duration.
    */
   static long duration(Path recording, boolean rejectDrops) throws IOException {
      try (DataInputStream in = open(recording)) {
         ReplayMeta meta = scan(in);
         if (rejectDrops && meta.droppedRecords != 0) {
            throw new IOException("Recording contains dropped frames");
         }
         return meta.durationNanos;
      }
   }

   static ReplayEntry details(Path file) throws IOException {
      ReplayMeta meta;
      try (DataInputStream in = open(file)) {
         // The magic and revision take 6 bytes, within the mark limit. reset rewinds the stream so
         // the scan reads it from the start.
         in.mark(16);
         if (in.readInt() != 0x4e525000) throw new IOException("Invalid NRP magic");
         int revision = in.readUnsignedShort();
         in.reset();
         meta = revision == 3 ? scan(in)
            : ReplayLibrary.at(file.getParent()).readMeta(file);
      }
      // Falls back to the file's modification time when the metadata has no positive start time.
      long start = meta.startEpochMillis > 0L ? meta.startEpochMillis
         : Files.getLastModifiedTime(file).toMillis();
      return new ReplayEntry(file, file.getFileName().toString(), start,
         meta.durationNanos, Files.size(file), meta.server(), meta.complete);
   }

   private static DataInputStream open(Path file) throws IOException {
      return new DataInputStream(new BufferedInputStream(
         Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)));
   }

   /**
    * Duration runs from the last BOOTSTRAP_END record to the final record; a join at 2 s and a
    * last record at 62 s give 60 s. The interrupt check lets a cancelled export stop a long scan.
    */
   private static ReplayMeta scan(DataInputStream in) throws IOException {
      long join = -1L, last = -1L;
      PhasedNrp.Reader reader = new PhasedNrp.Reader(in);
      PhasedNrp.Record record;
      while ((record = reader.next()) != null) {
         if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Replay scan cancelled");
         }
         if (record.kind == PhasedNrp.Kind.BOOTSTRAP_END) join = record.elapsedNanos;
         last = record.elapsedNanos;
      }
      // The rule requires a join record and a final timestamp no earlier than it.
      if (join < 0 || last < join) throw new IOException("Missing replay join");
      ReplayMeta meta = new ReplayMeta();
      meta.durationNanos = last - join;
      meta.startEpochMillis = reader.header.startEpochMillis;
      meta.properties.putAll(reader.header.properties);
      meta.complete = true;
      meta.droppedRecords = reader.dropped();
      return meta;
   }

   private ReplayTimeline() {}
}
