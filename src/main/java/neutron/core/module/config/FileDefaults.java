/*
 * Reads a text file, creating it from default lines on first use without replacing a file that
 * another process finished first. Content is staged in a temp file next to the target and
 * published with a hard link, which fails rather than overwrite.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

/** Creates a text default only if no completed file is present after a failed non-destructive read. */
public final class FileDefaults {
    private FileDefaults() {}

    public static List<String> loadLines(Path target, List<String> defaults) throws IOException {
        try { return Files.readAllLines(target, StandardCharsets.UTF_8); }
        catch (NoSuchFileException missing) {
            try { seedLines(target, defaults); }
            catch (IOException seedFailure) {
                try { return Files.readAllLines(target, StandardCharsets.UTF_8); }
                catch (NoSuchFileException stillMissing) { return defaults; }
            }
            return Files.readAllLines(target, StandardCharsets.UTF_8);
        }
    }

    public static void seedLines(Path target, Iterable<String> lines) throws IOException {
        Path parent = Files.createDirectories(target.toAbsolutePath().getParent());
        Path staged = Files.createTempFile(parent, target.getFileName() + ".", ".tmp");
        try { Files.write(staged, lines, StandardCharsets.UTF_8); publishIfAbsent(target, staged); }
        finally { Files.deleteIfExists(staged); }
    }

    static void publishIfAbsent(Path target, Path staged) throws IOException {
        // Files.createLink refuses an existing target, so a competing file stays and this call
        // returns quietly. seedLines then deletes the staged name, while a published target keeps
        // the linked content.
        try { Files.createLink(target, staged); }
        catch (FileAlreadyExistsException userVersionFinishedFirst) { /* Preserve and read it. */ }
        catch (UnsupportedOperationException unsupported) { throw new IOException("Cannot publish defaults without hard links: " + target, unsupported); }
    }
}
