/*
 * One test per job of the Radio: each starts the program with Radio bound to J (36), in a world,
 * and a stand-in radio station on loopback serving 30 s of pink noise as Ogg Vorbis (made here
 * with ffmpeg; artist Loopback, title Pink Noise). It checks the station's requests, the stand-in
 * sound device's lines and the WAV file it played into, and the panel at the bottom left.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RadioJobsTest {
    /**
     * The one line the station logs for each stream fetch; the icy-metaint value is the header
     * that places stream metadata in the audio.
     */
    private static final String GET = "GET /loopback-fm.ogg 200 icy-metaint 8192";

    /**
     * Static, so one directory is shared by every test in the class and the audio file is made
     * once.
     */
    @TempDir
    static Path station;
    @TempDir
    Path home;

    @BeforeAll
    static void makeStation() throws Exception {
        // Needs ffmpeg on the PATH; it writes 30 s of stereo pink noise at amplitude 0.2 as Vorbis
        // with artist and title tags.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anoisesrc=d=30:c=pink:a=0.2",
                "-ac", "2", "-c:a", "libvorbis", "-metadata", "artist=Loopback", "-metadata", "title=Pink Noise",
                station.resolve("loopback-fm.ogg").toString()).inheritIO().start();
        // A nonzero exit status fails the setup, and with it every test.
        assertEquals(0, ffmpeg.waitFor());
    }

    /** Pixels of the Radio panel's corner that differ between two frames. */
    private static int panel(BufferedImage a, BufferedImage b) {
        // The rectangle is x 0 to 200, y 420 to 470.
        return Program.changed(a, b, 0, 420, 200, 50);
    }

    /** Started with Radio's Stream URL on the station. */
    private Program streamUrl(Service radio) throws Exception {
        // The NAME token in the station address is replaced by the file stem loopback-fm, and the
        // result becomes the quoted Stream URL setting.
        return Program.start(home, "Radio", "\"Stream URL\": \"" + radio.address().replace("NAME", "loopback-fm") + "\"");
    }

    private void urlFile(String url) throws Exception {
        // Used by tests without a Stream URL setting; it is written after the program started and
        // before the key press.
        Files.writeString(Files.createDirectories(home.resolve(".minecraft/neutron")).resolve("radio-url.txt"), url);
    }

    @Test
    void enablingPlaysTheStreamOfStreamUrl() throws Exception {
        try (Service radio = new Service("RadioServer", station.toString(), "0");
             Program program = streamUrl(radio)) {
            BufferedImage world = program.frame();
            // The await also pins the format the sound line opens with.
            program.send("key 36 press").await("[Sound] line 1 open PCM_SIGNED 48000.0 Hz, 16 bit, stereo");
            BufferedImage connected = program.frame();
            // Waits 2.5 s so the stream has time to play before the next frame.
            program.send("sleep 2500");
            BufferedImage title = program.frame();
            // The panel changes once when connecting and again by the time of the third frame.
            assertTrue(panel(world, connected) > 100);
            assertTrue(panel(connected, title) > 100);
            // Exactly one request line, so the stream was fetched once.
            assertEquals(List.of(GET), radio.log());
            byte[] wav = Files.readAllBytes(home.resolve(".minecraft/sound/line-1.wav"));
            int peak = 0;
            // Skips a 44-byte header and reads 16-bit little-endian samples: the low byte is
            // masked to unsigned and the high byte keeps its sign when shifted, e.g. bytes 0x10,
            // 0xFE give 0xFFFFFE10, which is -496, so 496 counts toward the peak.
            for (int i = 44; i + 1 < wav.length; i += 2) peak = Math.max(peak, Math.abs((short) (wav[i] & 0xFF | wav[i + 1] << 8)));
            // Both checks together require real audio: a long file with samples above 500; the
            // message shows both numbers.
            assertTrue(wav.length > 100_000 && peak > 500, wav.length + " bytes, peak " + peak);
            program.quit();
        }
    }

    @Test
    void playStopKeyStopsAndRestartsTheStreamOfTheUrlFile() throws Exception {
        try (Service radio = new Service("RadioServer", station.toString(), "0");
             Program program = Program.start(home, "Radio", "\"Play/Stop Key\": 25")) {
            urlFile(radio.address().replace("NAME", "loopback-fm"));
            BufferedImage world = program.frame();
            program.send("key 36 press").await("[Sound] line 1 open");
            program.send("key 25 press").await("[Sound] line 1 closed");
            // Zero changed pixels: once stopped, the panel corner looks as before the module was
            // on.
            assertEquals(0, panel(world, program.frame()));
            // Playing again opens a new line, numbered 2.
            program.send("tick 5", "key 25 press").await("[Sound] line 2 open");
            // Only GET lines are kept, and there must be exactly two, one per start.
            assertEquals(List.of(GET, GET), radio.log().stream().filter(line -> line.startsWith("GET")).toList());
            program.quit();
        }
    }

    @Test
    void aRefusedUrlIsReportedAndNotFetched() throws Exception {
        try (Service radio = new Service("RadioServer", station.toString(), "0");
             Program program = Program.start(home, "Radio", "")) {
            urlFile(radio.address().replace("NAME", "loopback-fm").replace("//", "//listener@"));
            BufferedImage world = program.frame();
            program.send("key 36 press", "tick 10");
            // Something must still be drawn in the panel to report the refusal.
            assertTrue(panel(world, program.frame()) > 100);
            assertEquals(List.of(), radio.log());
            // Neither request lines nor any sound line may appear in the whole output.
            assertFalse(program.quit().contains("[Sound] line"));
        }
    }

    @Test
    void aDroppedStreamIsReported() throws Exception {
        try (Service radio = new Service("RadioServer", station.toString(), "0");
             Program program = streamUrl(radio)) {
            BufferedImage world = program.frame();
            program.send("key 36 press").await("[Sound] line 1 open");
            BufferedImage playing = program.frame();
            // Tells the station to drop the connection while the stream plays.
            radio.send("drop");
            program.await("[Sound] line 1 closed");
            BufferedImage dropped = program.frame();
            assertTrue(panel(world, dropped) > 100);
            // The dropped frame must differ both from the world without the panel and from the
            // playing panel.
            assertTrue(panel(playing, dropped) > 100);
            program.quit();
        }
    }
}
