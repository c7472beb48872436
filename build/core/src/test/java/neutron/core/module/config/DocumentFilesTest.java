/*
 * Exercises DocumentFiles' lock and write helpers. Two channels on one lock file compete: the
 * second times out while the first holds the lock and succeeds once it is released. writeAndForce
 * is then checked to replace a file's whole contents rather than append to them.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentFilesTest {
    @Test
    void secondLockTimesOutUntilReleased(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config.json");
        Path lockFile = dir.resolve("config.json.lock");
        try (FileChannel first = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileChannel second = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            FileLock held = DocumentFiles.acquireLock(first, config);
            DocumentFiles.LockTimeout timeout = assertThrows(DocumentFiles.LockTimeout.class,
                    () -> DocumentFiles.acquireLock(second, config));
            // The timeout message carries the config path passed to acquireLock, not the path of
            // the lock file.
            assertTrue(timeout.getMessage().contains(config.toString()));
            held.release();
            // Releasing straight away matters because both channels close at the end of the try
            // block.
            DocumentFiles.acquireLock(second, config).release();
        }
        Path staged = Files.createFile(dir.resolve("staged"));
        DocumentFiles.writeAndForce(staged, new byte[] {1, 2});
        // Writing two bytes and then one must leave exactly {3}, so a longer earlier content does
        // not survive behind the new bytes.
        DocumentFiles.writeAndForce(staged, new byte[] {3});
        assertArrayEquals(new byte[] {3}, Files.readAllBytes(staged));
    }
}
