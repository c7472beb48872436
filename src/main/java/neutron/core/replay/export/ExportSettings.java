/*
 * Holds the export options, checks them and chooses where an export is written. confirmed returns
 * a checked copy that later edits to this object cannot change, because every field is a
 * primitive, an enum or a String. outputPath finds a free file or folder name under the game
 * directory.
 */
package neutron.core.replay.export;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Export settings. The output path is computed by {@link #outputPath}.
 */
public final class ExportSettings {
    public enum Codec { H264_MP4, PNG_SEQUENCE }

    public int width = 1920;
    public int height = 1080;
    public int fps = 60;
    public Codec codec = Codec.H264_MP4;
    /**
     * If this is blank or only whitespace, outputPath uses neutron/exports under the game
     * directory instead.
     */
    public String outputDirectory = "";
    public String ffmpegTemplate = "ffmpeg -y -f rawvideo -pix_fmt rgba -s {width}x{height} "
            + "-r {fps} -i pipe: -c:v libx264 -pix_fmt yuv420p -crf 18 {output}";
    public boolean useCameraPath = true;
    public int startFrame = 0;
    public int endFrame = -1;

    public ExportSettings copy() {
        ExportSettings copy = new ExportSettings();
        copy.width = this.width;
        copy.height = this.height;
        copy.fps = this.fps;
        copy.codec = this.codec;
        copy.outputDirectory = this.outputDirectory;
        copy.ffmpegTemplate = this.ffmpegTemplate;
        copy.useCameraPath = this.useCameraPath;
        copy.startFrame = this.startFrame;
        copy.endFrame = this.endFrame;
        return copy;
    }

    /** Output named after the recording: <name>.mp4 or <name>-frames, or <name>-2.mp4 / <name>-2-frames etc. if taken. */
    public Path outputPath(Path gameDirectory, Path recording, boolean png) throws IOException {
        Path base = gameDirectory.resolve(outputDirectory.trim().isEmpty() ? "neutron/exports" : outputDirectory);
        Files.createDirectories(base);
        String file = recording.getFileName().toString();
        int extension = file.lastIndexOf('.');
        // Only the last extension is removed, and a name whose only dot is its first character is
        // kept whole: "match.nrec" becomes "match" while ".nrec" stays ".nrec".
        String name = extension > 0 ? file.substring(0, extension) : file;
        String suffix = png ? "-frames" : ".mp4";
        Path output = base.resolve(name + suffix);
        // Numbered names are tried from 2 upward until one is free; with match.mp4 and match-2.mp4
        // present, the result is match-3.mp4.
        for (int i = 2; Files.exists(output); i++) output = base.resolve(name + "-" + i + suffix);
        return output;
    }

    public ExportSettings confirmed(String previousCommand) {
        ExportSettings copy = copy();
        // validate demands {output} even for PNG exports, so a PNG copy with such a template takes
        // the previous command if it has {output}, or else the default template, rather than being
        // rejected.
        if (copy.codec == Codec.PNG_SEQUENCE && !copy.ffmpegTemplate.contains("{output}")) {
            copy.ffmpegTemplate = previousCommand != null && previousCommand.contains("{output}")
                    ? previousCommand : new ExportSettings().ffmpegTemplate;
        }
        copy.validate();
        return copy;
    }

    public void validate() {
        // Accepted ranges are 16–7680 wide, 16–4320 high and 1–240 fps, and both sinks call this
        // at the start of begin.
        if (width < 16 || width > 7680 || height < 16 || height > 4320) {
            throw new IllegalArgumentException("Resolution out of range: " + width + "x" + height);
        }
        if (fps < 1 || fps > 240) throw new IllegalArgumentException("FPS out of range: " + fps);
        if (codec == null) throw new IllegalArgumentException("Codec is null");
        if (ffmpegTemplate == null || ffmpegTemplate.indexOf("{output}") < 0) {
            throw new IllegalArgumentException("ffmpeg template must contain {output}");
        }
    }
}
