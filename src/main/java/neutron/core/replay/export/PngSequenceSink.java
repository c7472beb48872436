/*
 * Writes each frame as a numbered PNG into a hidden staging folder, and finish moves that folder
 * to the output path. Each export gets one Sequence holding the size, a reused image buffer and
 * the staging folder. stop and close clear active and discard the staging files, and writeFrame
 * rechecks active on every row so a cancel takes effect in the middle of a frame. Frames are
 * checked with FfmpegSink.pixels, and files are removed with ProcessPump.delete.
 */
package neutron.core.replay.export;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import javax.imageio.ImageIO;

public final class PngSequenceSink implements FrameSink {
    private volatile Sequence active;
    private Path published;

    /**
     * The image is allocated once per export and overwritten by every frame.
     */
    private static final class Sequence {
        final Path output, staging;
        final int width, height;
        final BufferedImage image;
        Sequence(ExportSettings s, Path output) throws IOException {
            this.output = output;
            width = s.width;
            height = s.height;
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Path parent = output.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            staging = Files.createTempDirectory(parent, ".neutron-frames-");
        }
    }

    @Override
    public synchronized void begin(ExportSettings settings, Path output) throws IOException {
        if (active != null) throw new IOException("PNG export is already running");
        settings.validate();
        // An existing output is accepted only as an empty directory; finish checks this again
        // before replacing it.
        if (Files.exists(output)) requireEmptyDirectory(output);
        published = null;
        active = new Sequence(settings, output);
    }

    private static void requireEmptyDirectory(Path path) throws IOException {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
            if (entries.iterator().hasNext()) throw new IOException("Output directory is not empty: " + path);
        }
    }

    @Override
    public void writeFrame(int frameIndex, Frame frame) throws IOException {
        Sequence seq = active;
        if (seq == null) throw new IOException("PNG export is closed");
        if (frameIndex < 0) throw new IOException("Invalid PNG frame index: " + frameIndex);
        ByteBuffer pixels = FfmpegSink.pixels(frame, seq.width, seq.height);
        int base = pixels.position();
        int[] argb = ((DataBufferInt) seq.image.getRaster().getDataBuffer()).getData();
        int offset = 0;
        // Source rows are read from last to first, so the last buffer row becomes image row 0.
        // Each RGBA byte group is packed as ARGB: bytes 10 20 30 FF become 0xFF102030.
        for (int y = seq.height - 1; y >= 0; y--) {
            if (active != seq) throw new IOException("Export cancelled");
            pixels.position(base + y * seq.width * 4);
            for (int x = 0; x < seq.width; x++) {
                int r = pixels.get() & 0xFF, g = pixels.get() & 0xFF;
                int b = pixels.get() & 0xFF, a = pixels.get() & 0xFF;
                argb[offset++] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        // Six-digit zero padding keeps files in order, so frame 42 becomes frame-000042.png.
        // CREATE_NEW makes a repeated index throw instead of overwriting the earlier file.
        Path target = seq.staging.resolve(String.format(Locale.ROOT, "frame-%06d.png", frameIndex));
        try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
            if (!ImageIO.write(seq.image, "png", out)) throw new IOException("No PNG writer installed");
        } finally {
            // A cancel during encoding may already have discarded the staging folder, so the file
            // just written and the folder are removed here as well.
            if (active != seq) {
                ProcessPump.delete(target);
                ProcessPump.delete(seq.staging);
            }
        }
    }

    @Override
    public synchronized Path finish() throws IOException {
        Sequence seq = active;
        if (seq == null) throw new IOException("PNG export is closed");
        // An existing output must still be empty and is replaced by the staging folder. If it is
        // not empty this throws and the sequence stays active, so close or stop can discard it.
        if (Files.exists(seq.output)) {
            requireEmptyDirectory(seq.output);
            Files.move(seq.staging, seq.output, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(seq.staging, seq.output);
        }
        active = null;
        published = seq.output;
        return published;
    }

    @Override public synchronized void close() {
        Sequence seq = active;
        active = null;
        if (seq != null) discard(seq);
    }

    @Override
    public synchronized Path stop() {
        Sequence seq = active;
        active = null;
        if (seq != null) FrameSink.cleanupAsync(() -> discard(seq));
        return published;
    }

    /**
     * Staged frames are deleted first and then the folder, which must be empty to go. Listing
     * errors are ignored, and failed deletions fall back to deleteOnExit.
     */
    private static void discard(Sequence seq) {
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(seq.staging)) {
            for (Path file : entries) ProcessPump.delete(file);
        } catch (IOException ignored) {
        }
        ProcessPump.delete(seq.staging);
    }
}
