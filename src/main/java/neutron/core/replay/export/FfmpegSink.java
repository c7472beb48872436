/*
 * Sends rendered frames to an external encoder process and publishes the finished video. begin
 * turns the template into an argument list with arguments and executable, then starts a
 * ProcessPump that writes into a hidden staging folder beside the target. writeFrame passes frames
 * to that pump, and finish waits for the encoder and moves the video to its destination. close and
 * stop tear the pump down. All of these share the active field, and whichever call clears it must
 * close the pump.
 */
package neutron.core.replay.export;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Streams RGBA frames, rows in reverse order, into the stdin of an encoder process built from a template. */
public final class FfmpegSink implements FrameSink {
    /**
     * Volatile so writeFrame can read it without the lock while stop or close clear it on another
     * thread.
     */
    private volatile ProcessPump active;
    private Path destination;
    private Path published;

    /**
     * Uses PNG frames when the encoder program cannot be found; a template that arguments rejects
     * throws IllegalArgumentException here.
     */
    public static FrameSink select(ExportSettings settings) {
        return settings.codec == ExportSettings.Codec.PNG_SEQUENCE || !isAvailable(settings)
                ? new PngSequenceSink() : new FfmpegSink();
    }

    public static boolean isAvailable(ExportSettings settings) {
        return executable(arguments(settings.ffmpegTemplate).get(0)) != null;
    }

    @Override
    public synchronized void begin(ExportSettings settings, Path output) throws IOException {
        if (active != null) throw new IOException("Encoder is already running");
        settings.validate();
        List<String> args = arguments(settings.ffmpegTemplate);
        Path encoder = executable(args.get(0));
        if (encoder == null) throw new IOException("Encoder executable not found: " + args.get(0));
        Path target = output.toAbsolutePath();
        if (Files.exists(target)) throw new IOException("Output already exists: " + target);
        Files.createDirectories(target.getParent());
        // The staging folder is made in the target's own parent, so the final move in finish stays
        // inside that directory.
        Path staging = Files.createTempDirectory(target.getParent(), ".neutron-video-");
        Path video = staging.resolve("video.mp4");
        Path log = staging.resolve("encoder.log");
        args.set(0, encoder.toString());
        // Index 0 already holds the resolved executable, so placeholders are replaced only in the
        // later arguments. {output} points at the staging file, not at the destination.
        for (int i = 1; i < args.size(); i++) {
            args.set(i, args.get(i)
                    .replace("{input}", "pipe:0")
                    .replace("{codec}", "libx264")
                    .replace("{width}", Integer.toString(settings.width))
                    .replace("{height}", Integer.toString(settings.height))
                    .replace("{fps}", Integer.toString(settings.fps))
                    .replace("{output}", video.toString()));
        }
        destination = output;
        published = null;
        // If the process fails to start, the log and the empty staging folder are deleted before
        // rethrowing, and active stays null, so begin can be called again.
        try { active = new ProcessPump(args, video, log, settings.width, settings.height); }
        catch (IOException | RuntimeException failure) { Files.deleteIfExists(log); Files.deleteIfExists(staging); throw failure; }
    }

    @Override
    public void writeFrame(int frameIndex, Frame frame) throws IOException {
        // The field is read once, so a concurrent stop cannot clear it between the check and the
        // write.
        ProcessPump pump = active;
        if (pump == null) throw new IOException("Encoder is closed");
        pump.writeFrame(frame);
    }

    static ByteBuffer pixels(Frame frame, int width, int height) throws IOException {
        // The size is computed as a long so it cannot overflow int: a 1920x1080 frame must have
        // exactly 8,294,400 bytes remaining. The duplicate lets callers move their own position
        // without changing the frame's buffer.
        if (frame == null || frame.width != width || frame.height != height || frame.pixels == null
                || frame.pixels.remaining() != (long) width * height * 4L) {
            throw new IOException("Expected an RGBA frame of " + width + "x" + height);
        }
        return frame.pixels.duplicate();
    }

    @Override public Path finish() throws IOException {
        ProcessPump pump = active;
        if (pump == null) throw new IOException("Encoder is closed");
        try {
            // The encoder is awaited outside the lock, for up to the pump's 120-second limit, so
            // stop or close can still run meanwhile. If one does, active no longer matches and the
            // result counts as cancelled.
            pump.finish();
            synchronized (this) {
                if (active != pump) throw new IOException("Export cancelled");
                if (Files.size(pump.video) == 0L) throw new IOException("Encoder produced an empty file");
                Files.move(pump.video, destination);
                published = destination;
                return published;
            }
        } finally {
            // Only a call that still owns the pump closes it. Closing kills the process if needed
            // and deletes the log and staging folder; after a successful move, the video is no
            // longer there.
            boolean owned;
            synchronized (this) {
                owned = active == pump;
                if (owned) active = null;
            }
            if (owned) pump.close();
        }
    }

    @Override public synchronized void close() {
        ProcessPump pump = active;
        active = null;
        if (pump != null) pump.close();
    }
    @Override public synchronized Path stop() {
        ProcessPump pump = active;
        active = null;
        // Unlike close, shutdown and file deletion run on a background thread. The return value is
        // the path published by the last finish since begin, or null.
        if (pump != null) FrameSink.cleanupAsync(pump::close);
        return published;
    }

    /**
     * Splits the template like a simple shell. Whitespace outside quotes separates arguments,
     * quotes group text and are dropped, and "" gives an empty argument because it sets started. A
     * backslash escapes a double quote outside single quotes, and outside quotes it also escapes a
     * single quote or whitespace. Any other backslash stays literal, so C:\tools\ffmpeg.exe is
     * unchanged and a "b\"c" becomes [a, b"c].
     */
    static List<String> arguments(String template) {
        if (template == null) throw new IllegalArgumentException("Missing encoder command");
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        char quote = 0;
        boolean started = false;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (quote == 0 && Character.isWhitespace(c)) {
                if (started) args.add(arg.toString());
                arg.setLength(0);
                started = false;
            } else {
                started = true;
                if (c == '\\' && quote != '\'' && i + 1 < template.length()) {
                    char next = template.charAt(i + 1);
                    if (next == '"' || (quote == 0 && (next == '\'' || Character.isWhitespace(next)))) {
                        arg.append(next);
                        i++;
                        continue;
                    }
                }
                if (quote != 0 && c == quote) quote = 0;
                else if (quote == 0 && (c == '"' || c == '\'')) quote = c;
                else arg.append(c);
            }
        }
        if (quote != 0) throw new IllegalArgumentException("Unclosed quote in encoder command");
        if (started) args.add(arg.toString());
        if (args.isEmpty() || args.get(0).isEmpty()) throw new IllegalArgumentException("Missing encoder command");
        return args;
    }

    /**
     * A name with a directory part is checked as given. A bare name is looked up in each non-empty
     * PATH entry in order, and the first executable match wins.
     */
    private static Path executable(String name) {
        Path command = Paths.get(name);
        if (command.isAbsolute() || command.getParent() != null) return executableFile(command);
        String path = System.getenv("PATH");
        if (path != null) for (String part : path.split(Pattern.quote(File.pathSeparator))) {
            if (part.isEmpty()) continue;
            Path found = executableFile(Paths.get(part).resolve(command));
            if (found != null) return found;
        }
        return null;
    }

    private static Path executableFile(Path command) {
        if (Files.isRegularFile(command) && Files.isExecutable(command)) return command.toAbsolutePath();
        // With Windows separators, the name is tried again with .exe added, so "ffmpeg" finds
        // ffmpeg.exe.
        if (File.separatorChar == '\\') {
            Path exe = Paths.get(command + ".exe");
            if (Files.isRegularFile(exe) && Files.isExecutable(exe)) return exe.toAbsolutePath();
        }
        return null;
    }
}
