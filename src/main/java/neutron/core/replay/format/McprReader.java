/*
 * Reads a ZIP-based MCPR recording: its metadata comes from McprMetadata and is checked by
 * requireGame against protocol 47 and "1.8.9", and packets stream from the recording.tmcpr entry.
 * Each frame has a 4-byte time in milliseconds, a 4-byte length and the packet bytes, and frames
 * before the first one starting with byte 0x01 are dropped. The archive stays open until close,
 * and reset reopens the entry stream from its start.
 */
package neutron.core.replay.format;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import neutron.core.replay.format.v2.McprMetadata;

/** Reads 1.8.9 MCPR packet framing; the archive metadata is parsed by {@link McprMetadata}. */
final class McprReader implements ReplayReader {
   private final ZipFile archive;
   private final ZipEntry stream;
   private final ReplayMeta meta = new ReplayMeta();
   private DataInputStream input;
   private long remaining;
   private boolean joined;

   McprReader(Path file) throws IOException {
      this.archive = new ZipFile(file.toFile());
      try {
         this.stream = this.entry("recording.tmcpr");
         this.readMetadata();
         // On any failure the archive is closed before rethrowing, so a failed constructor does
         // not leave the ZIP open.
         this.reset();
      } catch (IOException | RuntimeException e) {
         this.archive.close();
         throw e;
      }
   }

   private ZipEntry entry(String name) throws IOException {
      ZipEntry e = this.archive.getEntry(name);
      // A negative size means the archive does not record it, and next needs that size as its byte
      // budget.
      if (e == null || e.isDirectory() || e.getSize() < 0L)
         throw new IOException("Missing MCPR entry " + name);
      return e;
   }

   private void readMetadata() throws IOException {
      McprMetadata metadata = McprMetadata.read(archive);
      metadata.requireGame(NrpFormat.PROTOCOL, "1.8.9");
      this.meta.protocol = metadata.protocol;
      this.meta.properties.put("mcversion", metadata.release.isEmpty() ? "1.8.9" : metadata.release);
      this.meta.startEpochMillis = metadata.dateMillis;
      // Milliseconds are widened to nanoseconds; for example 90000 ms becomes 90,000,000,000 ns.
      this.meta.durationNanos = metadata.durationMillis * 1_000_000L;
      if (metadata.serverName != null)
         this.meta.properties.put("server", metadata.serverName);
      this.meta.complete = true;
   }

   public ReplayMeta meta() {
      return this.meta;
   }

   public long durationNanos() {
      return this.meta.durationNanos;
   }

   public void reset() throws IOException {
      // The previous stream is closed before it is replaced.
      if (this.input != null)
         this.input.close();
      this.input = new DataInputStream(new BufferedInputStream(this.archive.getInputStream(this.stream)));
      // remaining counts the entry's unread bytes, so short headers and over-long frames are
      // caught without relying on end of stream.
      this.remaining = this.stream.getSize();
      this.joined = false;
   }

   public ReplayRecord next() throws IOException {
      while (this.remaining > 0L) {
         if (this.remaining < 8L)
            throw new IOException("Truncated MCPR packet header");
         int millis = this.input.readInt();
         int length = this.input.readInt();
         this.remaining -= 8L;
         // A -1/-1 header that exactly ends the entry is accepted as a terminator.
         if (millis == -1 && length == -1 && this.remaining == 0L)
            break;
         if (millis < 0 || length < 1 || length > NrpFormat.MAX_PACKET_BYTES || length > this.remaining)
            throw new IOException("Invalid MCPR packet length or time");
         byte[] frame = new byte[length];
         this.input.readFully(frame);
         this.remaining -= length;
         if (!this.joined) {
            if ((frame[0] & 0xff) == 0x01)
               this.joined = true;
            else
               continue;
         }
         // The long multiplier keeps the product in long arithmetic; 1500 ms becomes 1,500,000,000
         // ns.
         return new ReplayRecord(NrpFormat.TAG_PACKET, millis * 1_000_000L, frame);
      }
      // Reaching the end without a frame starting with 0x01 is an error, not an empty recording.
      if (!this.joined)
         throw new IOException("MCPR has no protocol-47 Join Game packet");
      return null;
   }

   public void close() throws IOException {
      this.archive.close();
   }
}
