/*
 * Holds one library row: the file, its display name, timing, size, server and completion flag,
 * plus text forms of the duration and the size.
 */
package neutron.core.replay.format;

import java.nio.file.Path;

/** Metadata summary for one replay file in the library listing. */
public final class ReplayEntry {
   public final Path file;
   public final String name;
   public final long startEpochMillis;
   public final long durationNanos;
   public final long sizeBytes;
   public final String server;
   public final boolean complete;

   public ReplayEntry(Path file, String name, long startEpochMillis, long durationNanos,
         long sizeBytes, String server, boolean complete) {
      this.file = file;
      this.name = name;
      this.startEpochMillis = startEpochMillis;
      this.durationNanos = durationNanos;
      this.sizeBytes = sizeBytes;
      this.server = server;
      this.complete = complete;
   }

   public String durationText() {
      // Fractions of a second are dropped and minutes never roll into hours; 125.9 s prints as
      // "2:05".
      long s = this.durationNanos / 1_000_000_000L;
      return String.format("%d:%02d", s / 60L, s % 60L);
   }

   public String sizeText() {
      // Uses 1024-based units with one decimal; 1536 bytes prints as "1.5 KB".
      if (this.sizeBytes < 1024L) return this.sizeBytes + " B";
      if (this.sizeBytes < 1024L * 1024L) return String.format("%.1f KB", this.sizeBytes / 1024.0);
      return String.format("%.1f MB", this.sizeBytes / (1024.0 * 1024.0));
   }
}
