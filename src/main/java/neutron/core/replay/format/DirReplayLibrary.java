/*
 * Implements ReplayLibrary over one recording directory, taking rename, delete and path
 * confinement from RecordingFiles. Listing opens each recording through open, which picks the MCPR
 * or NRP reader by extension, and turns its metadata into ReplayEntry rows sorted newest first.
 * Files that vanish during listing are skipped, and unreadable ones are still shown.
 */
package neutron.core.replay.format;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import neutron.core.replay.files.RecordingFiles;

/** Directory listing exclusively for supported recording files. */
final class DirReplayLibrary extends RecordingFiles implements ReplayLibrary {
   DirReplayLibrary(Path directory) {
      super(directory);
   }

   public Path directory() {
      return this.directory;
   }

   public List<ReplayEntry> list() throws IOException {
      List<ReplayEntry> entries = new ArrayList<>();
      // A missing directory lists as empty instead of failing.
      if (Files.notExists(this.directory)) {
         return entries;
      }
      // The filter checks only the extension; the attribute check below drops directories and
      // links that carry those names.
      try (DirectoryStream<Path> files = Files.newDirectoryStream(this.directory, RecordingFiles::isRecording)) {
         for (Path file : files) {
            try {
               BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class,
                     new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
               if (!attrs.isRegularFile()) {
                  continue;
               }
               ReplayMeta meta;
               try {
                  meta = this.readMeta(file);
               } catch (NoSuchFileException removed) {
                  continue;
               } catch (IOException unreadable) {
                  // An unreadable recording is still listed, dated by its modification time, with
                  // zero duration, no server and complete left false.
                  meta = new ReplayMeta();
                  meta.startEpochMillis = attrs.lastModifiedTime().toMillis();
               }
               String name = file.getFileName().toString();
               // The display name drops the extension; the filter guarantees the name contains a
               // dot.
               entries.add(new ReplayEntry(file, name.substring(0, name.lastIndexOf('.')),
                     meta.startEpochMillis, meta.durationNanos, attrs.size(), meta.server(),
                     meta.complete));
            } catch (NoSuchFileException ignored) {
               // The entry disappeared while its directory was listed.
            }
         }
      }
      // Newest start time first, with equal times ordered by name.
      entries.sort(Comparator.comparingLong((ReplayEntry entry) -> entry.startEpochMillis).reversed()
            .thenComparing(entry -> entry.name));
      return entries;
   }

   public ReplayMeta readMeta(Path file) throws IOException {
      try (ReplayReader reader = this.open(file)) {
         return reader.meta();
      }
   }

   public ReplayReader open(Path file) throws IOException {
      Path source = this.member(file);
      // Anything other than .mcpr is read as NRP; member has already limited the file to those two
      // extensions.
      return extension(source).equals(".mcpr") ? new McprReader(source) : new NrpReader(source);
   }
}
