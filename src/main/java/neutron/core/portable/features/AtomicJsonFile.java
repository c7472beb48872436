/*
 * Reads and writes a whole JSON document as one file, capping both directions at MAX_BYTES. read
 * streams the file into memory, stops once the cap would be passed, then parses the bytes as
 * UTF-8. write serialises first and writes the bytes to a temporary file next to the target. It
 * then renames that file over the target, so readers see either the old or the new content when
 * the file system supports an atomic move.
 */
package neutron.core.portable.features;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import neutron.core.module.config.Json;

public final class AtomicJsonFile {
    private AtomicJsonFile() {}

    public static Object read(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            var bytes = new ByteArrayOutputStream();
            var buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Comparing count with the remaining room, rather than adding it to size, keeps
                // the buffer from ever growing past MAX_BYTES.
                if (count > MAX_BYTES - bytes.size())
                    throw new InvalidDocument("JSON file exceeds " + MAX_BYTES + " bytes");
                bytes.write(buffer, 0, count);
            }
            try {
                return Json.parse(bytes.toString(StandardCharsets.UTF_8));
            } catch (Json.ParseException | StackOverflowError invalid) {
                throw new InvalidDocument("Invalid JSON in " + file, invalid);
            }
        }
    }

    public static void write(Path file, Object value) throws IOException {
        var content = Json.toJson(value).getBytes(StandardCharsets.UTF_8);
        if (content.length > MAX_BYTES) throw new IOException("JSON exceeds " + MAX_BYTES + " bytes");
        var staged = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
        try {
            Files.write(staged, content);
            try {
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unavailable) {
                Files.move(staged, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException | RuntimeException | Error failed) {
            try { Files.deleteIfExists(staged); }
            catch (IOException | RuntimeException cleanup) { failed.addSuppressed(cleanup); }
            throw failed;
        }
    }

    /**
     * 8 MiB, i.e. 8,388,608 bytes, shared by read and write.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    public static final class InvalidDocument extends IOException {
        public InvalidDocument(String message) { super(message); }
        InvalidDocument(String message, Throwable cause) { super(message, cause); }
    }
}
