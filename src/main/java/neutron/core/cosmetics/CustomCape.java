/*
 * Reads a cape PNG from fixed subdirectories under the Minecraft data directory or from a given
 * directory, refusing names with separators and links below the root. With a SecureDirectoryStream
 * each directory is opened relative to the previous one without following links; otherwise each
 * step is checked with NOFOLLOW_LINKS before the file is opened. The bytes are size-bounded, then
 * chunk layout, checksums and header dimensions are checked before ImageIO decodes the image.
 * Dimensions must form a whole number of stacked frames, each half as tall as it is wide.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Loads custom cape PNGs with bounded size, dimensions and frame count, without following links. */
public final class CustomCape {
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    private static final int MAX_PIXELS = 4096 * 1024;
    private static final int MAX_EDGE = 4096;
    private static final int MAX_FRAMES = 64;
    /**
     * Components below the data directory, opened in this order.
     */
    private static final String[] DIRECTORIES = {"neutron", "cosmetics", "capes"};
    /**
     * NOFOLLOW_LINKS makes opening fail when the cape file itself is a symbolic link.
     */
    private static final Set<OpenOption> READ_OPTIONS = new HashSet<>(Arrays.asList(
            StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS));

    private CustomCape() { }

    /** Loads only a plain {@code .png} filename from Minecraft's configured datadir/neutron/cosmetics/capes. */
    public static BufferedImage load(File mcDataDir, String filename) throws IOException {
        // Separators and colons are refused so the name is a single component; a length above 4
        // needs at least one character before the suffix.
        if (mcDataDir == null || filename == null || filename.length() <= 4 || filename.length() > 255
                || !filename.toLowerCase(Locale.ROOT).endsWith(".png") || filename.indexOf('/') >= 0
                || filename.indexOf('\\') >= 0 || filename.indexOf(':') >= 0)
            throw new IOException("Expected a PNG filename in neutron/cosmetics/capes");
        return loadFromRoot(mcDataDir.toPath(), filename, DIRECTORIES);
    }

    /** Loads only a plain {@code .png} filename from an explicit directory that is not a link. */
    public static BufferedImage loadFromDirectory(Path directory, String filename) throws IOException {
        if (directory == null || filename == null || filename.length() <= 4 || filename.length() > 255
                || !filename.toLowerCase(Locale.ROOT).endsWith(".png") || filename.indexOf('/') >= 0
                || filename.indexOf('\\') >= 0 || filename.indexOf(':') >= 0 || filename.equals(".."))
            throw new IOException("Expected a PNG filename");
        // toRealPath in loadFromRoot resolves links, so the directory itself must be checked for
        // being a link here first.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("Missing or linked cape directory");
        return loadFromRoot(directory, filename, new String[0]);
    }

    private static BufferedImage loadFromRoot(Path rootPath, String filename, String[] directories) throws IOException {
        final byte[] bytes;
        try {
            // Links in the root path are resolved; the link rules apply only to the components
            // below it and to the file.
            Path root = rootPath.toRealPath();
            Path name = root.getFileSystem().getPath(filename);
            try (DirectoryStream<Path> dir = Files.newDirectoryStream(root)) {
                // Whether the stream is secure depends on the platform's file system provider.
                if (dir instanceof SecureDirectoryStream) {
                    bytes = readRelative((SecureDirectoryStream<Path>) dir, name, 0, directories);
                } else {
                    // Each component is checked not to be a link before descending, and the file
                    // is opened with NOFOLLOW_LINKS.
                    Path directory = root;
                    for (String component : directories) {
                        directory = directory.resolve(component);
                        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS))
                            throw new IOException("Missing or linked cape directory");
                    }
                    Path file = directory.resolve(name);
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                        throw new IOException("Expected a regular cape file");
                    try (SeekableByteChannel channel = Files.newByteChannel(file, READ_OPTIONS)) {
                        bytes = readBytes(channel);
                    }
                }
            }
        } catch (InvalidPathException invalid) {
            throw new IOException("Invalid cape filename", invalid);
        }
        // Header dimensions and frame count are checked before decoding, so unsupported images are
        // refused before ImageIO allocates pixels.
        validatePng(bytes);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("PNG");
        if (!readers.hasNext()) throw new IOException("Missing PNG reader");
        ImageReader reader = readers.next();
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            // The two flags are seek-forward-only and ignore-metadata; only the first image is
            // read.
            reader.setInput(input, true, true);
            return reader.read(0);
        } finally {
            // Releases the reader's resources even when reading fails.
            reader.dispose();
        }
    }

    /**
     * Descends one listed component per recursive call, each opened relative to the previous
     * level's stream without following links, then checks and opens the file in the last
     * directory. For loadFromDirectory the list is empty, so the file is read straight from the
     * root stream.
     */
    private static byte[] readRelative(SecureDirectoryStream<Path> directory, Path name, int depth,
                                       String[] directories) throws IOException {
        if (depth < directories.length) {
            Path child = name.getFileSystem().getPath(directories[depth]);
            try (SecureDirectoryStream<Path> next = directory.newDirectoryStream(child, LinkOption.NOFOLLOW_LINKS)) {
                return readRelative(next, name, depth + 1, directories);
            }
        }
        BasicFileAttributeView view = directory.getFileAttributeView(name, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (!view.readAttributes().isRegularFile()) throw new IOException("Expected a regular cape file");
        try (SeekableByteChannel channel = directory.newByteChannel(name, READ_OPTIONS)) {
            return readBytes(channel);
        }
    }

    private static byte[] readBytes(SeekableByteChannel channel) throws IOException {
        long size = channel.size();
        // The smallest accepted file is the 8-byte signature plus a header chunk with 13 data
        // bytes: 8 + 4 + 4 + 13 + 4 = 33. The 8 MiB cap also makes the int cast exact.
        if (size < 33 || size > MAX_BYTES) throw new IOException("Cape PNG exceeds file size limits or is incomplete");
        ByteBuffer data = ByteBuffer.allocate((int) size);
        // A read may return fewer bytes than asked, so it loops; end of stream before the buffer
        // fills means the file shrank after its size was taken.
        while (data.hasRemaining()) {
            if (channel.read(data) < 0) throw new IOException("Truncated cape file");
        }
        return data.array();
    }

    private static void validatePng(byte[] bytes) throws IOException {
        ByteBuffer chunks = ByteBuffer.wrap(bytes);
        // The first 8 bytes must be the PNG signature and the first chunk a 13-byte IHDR.
        if (chunks.getLong() != -8552249625308161526L || chunks.getInt() != 13 || chunks.getInt() != 0x49484452)
            throw new IOException("Expected PNG signature and IHDR");
        // Width and height follow the IHDR type.
        if (frameCount(chunks.getInt(), chunks.getInt()) == 0)
            throw new IOException("Unsupported cape dimensions or frame count");
        // Rewinds to the first chunk so the loop checks the IHDR checksum too.
        chunks.position(8);
        CRC32 crc = new CRC32();
        while (chunks.remaining() >= 12) {
            int length = chunks.getInt();
            // After the length field a chunk needs length data bytes plus 8 for its type and CRC;
            // comparing against remaining avoids overflow from adding to the position.
            if (length < 0 || length > chunks.remaining() - 8) throw new IOException("Invalid PNG chunk length");
            int start = chunks.position();
            int type = chunks.getInt();
            if (type == 0x49484452 && start != 12) throw new IOException("Duplicate PNG header");
            crc.reset();
            // The CRC covers the type and data, not the length field.
            crc.update(bytes, start, 4 + length);
            chunks.position(start + 4 + length);
            // CRC32 gives an unsigned 32-bit value in a long; the int cast matches the signed int
            // read from the buffer.
            if ((int) crc.getValue() != chunks.getInt()) throw new IOException("Invalid PNG checksum");
            if (type == 0x49454E44) {
                // The end chunk must be empty and last, so trailing bytes are refused.
                if (length != 0 || chunks.hasRemaining()) throw new IOException("Invalid PNG end chunk");
                return;
            }
        }
        // Reached when fewer than 12 bytes remain before any end chunk.
        throw new IOException("Incomplete cape PNG");
    }

    /** Number of stacked frames in a cape image, or 0 if its dimensions are unsupported. */
    public static int frames(BufferedImage image) {
        return image == null ? 0 : frameCount(image.getWidth(), image.getHeight());
    }

    /**
     * Width must be a multiple of 64 from 64 to 4096, and each frame is width/2 tall; height must
     * be a whole number of frames, at most 64. Example: 64 x 96 has 32-pixel frames and gives 3,
     * 128 x 96 gives 0 because 96 is not a multiple of 64, and 2048 x 2048 gives 2 at exactly
     * MAX_PIXELS.
     */
    private static int frameCount(int width, int height) {
        if (width < 64 || width % 64 != 0 || width > MAX_EDGE || height <= 0 || height > MAX_EDGE
                || (long) width * height > MAX_PIXELS) return 0;
        int frameHeight = width / 2;
        int count = height / frameHeight;
        return height % frameHeight == 0 && count <= MAX_FRAMES ? count : 0;
    }
}
