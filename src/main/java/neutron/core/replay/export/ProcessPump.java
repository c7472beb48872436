/*
 * Runs one encoder process and streams raw frame bytes into its stdin, capturing its combined
 * stdout and stderr in a log file. FfmpegSink creates it in begin and calls writeFrame for each
 * frame. It calls finish once to end input and wait, and close to kill the process and remove the
 * video, the log and their folder. Encoder errors carry the log's tail from diagnostics.
 */
package neutron.core.replay.export;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class ProcessPump {
    private final int width;
    private final int height;
    private final byte[] row;
    private final OutputStream stdin;
    private final Path log;
    private final Process process;
    final Path video;

    ProcessPump(List<String> args, Path video, Path log, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        // Holds one row of RGBA bytes and is reused for every row written.
        this.row = new byte[width * 4];
        this.video = video;
        this.log = log;
        this.process = new ProcessBuilder(args)
                .redirectErrorStream(true)
                .redirectOutput(log.toFile())
                .start();
        this.stdin = process.getOutputStream();
    }

    void writeFrame(Frame frame) throws IOException {
        ByteBuffer pixels = FfmpegSink.pixels(frame, width, height);
        int start = pixels.position();
        try {
            for (int y = height - 1; y >= 0; y--) {
                // Row y starts at y * width * 4 bytes past the frame's start position.
                pixels.position(start + y * row.length);
                pixels.get(row);
                stdin.write(row);
            }
        } catch (IOException e) {
            throw new IOException("Encoder stopped accepting frames" + diagnostics(), e);
        }
    }

    void finish() throws IOException {
        try {
            // Closing stdin ends the input. The encoder then has 120 seconds to exit, and any
            // status other than 0 is an error.
            stdin.close();
            if (!process.waitFor(120, TimeUnit.SECONDS)) throw new IOException("Encoder timed out");
            if (process.exitValue() != 0) throw new IOException("Encoder exited with status " + process.exitValue() + diagnostics());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while finalizing video", e);
        }
    }

    private String diagnostics() {
        try (RandomAccessFile file = new RandomAccessFile(log.toFile(), "r")) {
            long end = file.length();
            // At most the last 4096 bytes are read, so a 10,000-byte log is read from offset 5904;
            // a shorter log is read whole.
            byte[] tail = new byte[(int) Math.min(end, 4096)];
            file.seek(end - tail.length);
            file.readFully(tail);
            String text = new String(tail, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? "" : ": " + text;
        } catch (IOException ignored) {
            return "";
        }
    }

    void close() {
        if (process.isAlive()) process.destroyForcibly();
        boolean interrupted = false;
        // Waits until the process has ended even if interrupted, then restores the flag, so the
        // files below are not deleted while the process is still running.
        while (process.isAlive()) {
            try { process.waitFor(); } catch (InterruptedException e) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
        try { stdin.close(); } catch (IOException ignored) {}
        // Files are deleted before their folder, because the folder must be empty to be removed.
        delete(video); delete(log); delete(video.getParent());
    }
    /**
     * If deletion fails, the path is scheduled for removal at JVM exit instead.
     */
    static void delete(Path file) { try { Files.deleteIfExists(file); } catch (IOException ignored) { file.toFile().deleteOnExit(); } }
}
