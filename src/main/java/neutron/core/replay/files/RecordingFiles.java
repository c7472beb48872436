/*
 * Renames and deletes recording files in one directory while moving or removing the matching edit
 * sidecar that EditStore.sidecar locates. Every change first resolves the file through member,
 * which limits it to regular .nrp or .mcpr files directly inside the directory, and then runs
 * under one class-wide lock. When a sidecar exists, it moves first and is moved back if the
 * recording step fails, with any rollback error attached as a suppressed exception.
 */
package neutron.core.replay.files;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;

import neutron.core.replay.edit.EditStore;

/** Recording-file operations that keep their optional edit sidecars in step. */
public class RecordingFiles {
   /**
    * Static, so changes made through different instances also take turns.
    */
   private static final Object FILE_CHANGES = new Object();
   protected final Path directory;

   public RecordingFiles(Path directory) {
      this.directory = directory;
   }

   public Path rename(Path file, String desired) throws IOException {
      if (desired == null) {
         throw new IOException("Missing replay name");
      }
      // Path separators, wildcard and reserved characters, and control characters become
      // underscores; for example "a/b:c" becomes "a_b_c".
      String name = desired.trim().replaceAll("[/\\\\:*?\"<>|\\p{Cntrl}]", "_");
      String extension = extension(file);
      // A typed extension matching the file's own is dropped case-insensitively, so "Run.NRP" for
      // a .nrp file becomes "Run" and the extension is added back only once.
      if (name.toLowerCase(Locale.ROOT).endsWith(extension)) {
         name = name.substring(0, name.length() - extension.length()).trim();
      }
      if (name.isEmpty() || name.equals(".") || name.equals("..")) {
         throw new IOException("Invalid replay name");
      }
      synchronized (FILE_CHANGES) {
         Path source = member(file);
         Path target = source.resolveSibling(name + extension);
         if (source.equals(target)) {
            return source;
         }
         Path oldEdit = EditStore.sidecar(source);
         Path newEdit = EditStore.sidecar(target);
         // Checked before anything moves, so a name clash leaves both the recording and its
         // sidecar where they were.
         if (Files.exists(newEdit, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAlreadyExistsException(newEdit.toString());
         }
         if (!hasSidecar(oldEdit)) {
            return Files.move(source, target);
         }
         // The sidecar moves first; if the recording move then fails, restore puts the sidecar
         // back before the failure is rethrown.
         Files.move(oldEdit, newEdit);
         try {
            return Files.move(source, target);
         } catch (IOException failure) {
            restore(newEdit, oldEdit, failure);
            throw failure;
         }
      }
   }

   public void delete(Path file) throws IOException {
      synchronized (FILE_CHANGES) {
         Path source = member(file);
         Path edit = EditStore.sidecar(source);
         if (!hasSidecar(edit)) {
            Files.delete(source);
            return;
         }
         // The sidecar is parked in a temp file in the same directory, so it can be put back if
         // the recording cannot be deleted.
         Path backup = Files.createTempFile(source.getParent(), ".replay-edit-", ".tmp");
         try {
            // REPLACE_EXISTING is needed because createTempFile has already created the backup
            // path.
            Files.move(edit, backup, StandardCopyOption.REPLACE_EXISTING);
         } catch (IOException failure) {
            try {
               Files.deleteIfExists(backup);
            } catch (IOException cleanup) {
               failure.addSuppressed(cleanup);
            }
            throw failure;
         }
         try {
            Files.delete(source);
         } catch (IOException failure) {
            restore(backup, edit, failure);
            throw failure;
         }
         // The parked sidecar is discarded only after the recording is gone.
         Files.delete(backup);
      }
   }

   /**
    * Returns false only when nothing exists at the path; a directory, link or other non-regular
    * entry raises an IOException, so the caller aborts instead of moving or deleting it.
    */
   private static boolean hasSidecar(Path path) throws IOException {
      try {
         if (!Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
               .isRegularFile()) {
            throw new IOException("Expected a regular edit file: " + path);
         }
         return true;
      } catch (NoSuchFileException absent) {
         return false;
      }
   }

   private static void restore(Path from, Path to, IOException failure) {
      try {
         Files.move(from, to);
      } catch (IOException rollback) {
         failure.addSuppressed(rollback);
      }
   }

   /**
    * Returns the last dot suffix, dot included and lowercased, or "" when there is none;
    * "a.B.MCPR" gives ".mcpr".
    */
   protected static String extension(Path path) {
      String name = path.getFileName().toString();
      int dot = name.lastIndexOf('.');
      return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
   }

   protected static boolean isRecording(Path path) {
      String extension = extension(path);
      return extension.equals(".nrp") || extension.equals(".mcpr");
   }

   protected final Path member(Path file) throws IOException {
      // A bare file name is taken as relative to the directory; any other path is used as given.
      Path candidate = file.getParent() == null && !file.isAbsolute()
            ? directory.resolve(file) : file;
      // The normalized parent must equal the directory, so paths in subdirectories or outside the
      // directory are rejected.
      if (!directory.toAbsolutePath().normalize().equals(
            candidate.toAbsolutePath().normalize().getParent()) || !isRecording(candidate)) {
         throw new IOException("Expected a replay file in " + directory);
      }
      // NOFOLLOW_LINKS makes a symbolic link named like a recording fail this check instead of
      // being followed.
      Path real = candidate.toAbsolutePath().normalize();
      if (!Files.readAttributes(real, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS)
            .isRegularFile()) {
         throw new IOException("Expected a regular replay file: " + real);
      }
      return real;
   }
}
