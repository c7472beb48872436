/*
 * Reads one blob from a disk cache only when it is a regular file of exactly the expected size.
 * A missing file, a link, a directory or other special file, or a size that differs (also when
 * the file changes while it is read) gives null, so the caller fetches the blob again; only real
 * read failures throw.
 */
package neutron.boot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

/** Bounded read of a cached file. */
public final class CacheFile {
  private CacheFile() {}

  public static byte[] read(Path file, int expectedSize) throws IOException {
    try {
      BasicFileAttributes attributes =
          Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      // Checked before opening, so a FIFO never blocks and an oversized file is never buffered.
      if (!attributes.isRegularFile() || attributes.size() != expectedSize) return null;
      try (SeekableByteChannel channel =
          Files.newByteChannel(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
        ByteBuffer buffer = ByteBuffer.allocate(expectedSize);
        while (buffer.hasRemaining() && channel.read(buffer) >= 0) {}
        // A file that shrank leaves room in the buffer; one that grew still has bytes to read.
        if (buffer.hasRemaining() || channel.read(ByteBuffer.allocate(1)) > 0) return null;
        return buffer.array();
      }
    } catch (NoSuchFileException absent) {
      return null;
    }
  }
}
