/*
 * One test per replay job: each starts the program as a user does, records with the Replay Mod's
 * start/stop key where the job needs a recording, and plays it with the Replay Viewer after leaving
 * the world. Menu positions: with "Replay" in the search box the Replay Mod's switch is at
 * (765, 177) and the Replay Viewer's at (765, 230). The replay screen's panel starts at (37, 253):
 * library rows from y 288, 22 apart, the actions row at y 425 (Export at x 300) and the details
 * line at y 453; the export form's Format row is at y 330 (H.264 MP4 at x 200), Start at (500, 425).
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.replay.format.v2.PhasedNrp;

/**
 * Each test starts a Program on a fresh home directory and drives it only through console
 * commands: record joins a world, switches the Replay Mod on and returns the path printed after
 * "Replay saved: ", and watch switches the Replay Viewer on and leaves, which must open that same
 * path. The tests check three kinds of result: console lines matched with await, pixel differences
 * in fixed areas of program.frame(), and files under home (the recording, its .edit.json, the
 * exports and the published final-modules.json). Only the first switchOn of a run types the
 * search; later calls pass false and rely on the menu still being filtered.
 */
class ReplayJobsTest {
    /**
     * JUnit gives every test its own empty directory, so recordings, configs and exports from one
     * test never show up in another.
     */
    @TempDir
    Path home;

    /**
     * Tests that need extra files in the library write them here before Program.start, so the
     * program finds them on its first scan.
     */
    private Path replays() {
        return home.resolve(".config/neutron/replays/1.21.4");
    }

    /** Turns on the module at a row of the menu searched for "Replay" and closes the menu. */
    private static void switchOn(Program program, int y, boolean search) throws IOException {
        program.send("key 54 press", "tick 2");
        // Typing the search is what puts the two modules at the fixed rows callers pass as y;
        // without it those clicks would land on other rows.
        if (search) program.send("click 340 97", "type Replay", "tick 1");
        // The tick after each input gives the screen a frame to handle it before the next input
        // arrives.
        program.send("click 765 " + y, "tick 1", "key 1 press", "tick 2");
    }

    /**
     * Joins, turns the Replay Mod on and records the world with its start/stop key: the player
     * stands at x 0, a chat line and a player Alex arrive, the player is at x 5 after `before`
     * ticks and at x 10 after `between` more, and the key stops the recording ten ticks later.
     */
    private static Path record(Program program, int before, int between) throws Exception {
        program.send("join", "tick 2");
        switchOn(program, 177, true);
        // The player's x changes 2 + before ticks after recording starts and again between ticks
        // later, and the stop key follows ten ticks after that; record(30, 110) puts x 5 at tick
        // 32, x 10 at tick 142 and the stop at tick 152.
        program.send("key 67 press", "tick 2", "chat hello replay", "entity 7 player 3 64 4 20 Alex",
                "tick " + before, "set x 5", "tick " + between, "set x 10", "tick 10", "key 67 press");
        String output = program.await("Replay saved: ").output();
        // The path runs from the end of the first "Replay saved: " marker to the next newline, so
        // each run must save only one recording before this point.
        int at = output.indexOf("Replay saved: ") + "Replay saved: ".length();
        return Path.of(output.substring(at, output.indexOf('\n', at)));
    }

    /** Turns the Replay Viewer on in the world and leaves it, which plays the newest recording. */
    private static void watch(Program program, Path recording) throws Exception {
        switchOn(program, 230, false);
        // Waiting for the exact path shows that the viewer chose the recording just made, not some
        // other file in the folder.
        program.send("leave").await("Playing recording " + recording);
    }

    @Test
    void recordsASessionWithTheStartStopKey() throws Exception {
        try (Program program = Program.start(home)) {
            program.send("join", "tick 2");
            switchOn(program, 177, true);
            // The frame is taken before the start key so the 144 by 28 area at (690, 20) can be
            // compared with the frame after it; more than 100 changed pixels shows that recording
            // has begun.
            BufferedImage before = program.frame();
            program.send("key 67 press", "tick 2");
            assertTrue(Program.changed(before, program.frame(), 690, 20, 144, 28) > 100);
            // No stop key is pressed here; leaving the world is what makes the recording get
            // saved.
            program.send("chat hello replay", "entity 7 player 3 64 4 20 Alex", "set x 5", "tick 10", "leave");
            program.await("Replay saved: ");
            // findFirst is enough because this test's folder holds only the one recording just
            // saved.
            Path recording = Files.list(replays()).findFirst().orElseThrow();
            String output = program.quit();
            assertTrue(output.contains("Replay starting from current world: " + recording), output);
            assertTrue(output.contains("[ReplayPacketTap] disconnected"), output);
            List<PhasedNrp.Record> records = new ArrayList<>();
            try (DataInputStream in = new DataInputStream(Files.newInputStream(recording))) {
                PhasedNrp.Reader reader = new PhasedNrp.Reader(in);
                reader.header.requireGame(769, "1.21.4");
                // next returns null at the end of the file, so the loop reads every record in
                // order; dropped must still be 0 afterwards.
                for (PhasedNrp.Record record; (record = reader.next()) != null; ) records.add(record);
                assertEquals(0, reader.dropped());
            }
            // The file must open with a LOGIN-phase record, then a REGISTRY record, and contain
            // exactly one BOOTSTRAP_END among more than 15 records.
            assertEquals(PhasedNrp.Phase.LOGIN, records.get(0).phase);
            assertEquals(PhasedNrp.Kind.REGISTRY, records.get(1).kind);
            assertEquals(1, records.stream().filter(record -> record.kind == PhasedNrp.Kind.BOOTSTRAP_END).count());
            assertTrue(records.size() > 15, "records " + records.size());
            // The exact list also checks the order in which the Replay Mod publishes its settings.
            assertEquals(List.of("Start/Stop Key", "Auto Start Recording", "Indicator", "Notifications",
                    "Record Singleplayer", "Record Server"), settings(program, "Replay Mod"));
        }
    }

    @Test
    void viewerPlaysAndItsKeysMoveTheClock() throws Exception {
        try (Program program = Program.start(home)) {
            Path recording = record(program, 30, 110);
            watch(program, recording);
            // After the first key press, 25 more ticks must leave the 350 by 22 strip at (6, 6)
            // unchanged, which shows the clock has stopped; two presses of key 200 must then
            // change more than 20 of its pixels.
            program.send("key 25 press", "tick 2");
            BufferedImage paused = program.frame();
            program.send("tick 25");
            assertEquals(0, Program.changed(paused, program.frame(), 6, 6, 350, 22));
            program.send("key 200 press", "key 200 press", "tick 2");
            assertTrue(Program.changed(paused, program.frame(), 6, 6, 350, 22) > 20);
            program.send("key 205 press").await("[ReplayPlayback] present player at 5.00 64.00 0.00");
            program.send("key 203 press").await("[ReplayPlayback] present player at 0.00 64.00 0.00");
            program.send("key 68 press", "tick 2");
            String output = program.quit();
            // close must appear after the x 5 line, so the playback is ended by key 68 and not by
            // quitting.
            assertTrue(output.indexOf("[ReplayPlayback] close") > output.indexOf("present player at 5.00"), output);
            assertTrue(output.contains("[ReplayPlayback] open 1.21.4 protocol 769 {mcversion=1.21.4}"), output);
            // The module table written at the end of the run must show the Replay Viewer as
            // disabled.
            assertEquals(false, program.published("final-modules.json").get("Replay Viewer").get("enabled"));
            assertTrue(settings(program, "Replay Viewer").containsAll(List.of("Recording to play on disconnect",
                    "Play/Pause Key", "Speed Up Key", "Seek Forward Key", "Export Codec", "Export Replay Key")));
        }
    }

    @Test
    void editorSavesAMarkerAndCameraKeyframesBesideTheRecording() throws Exception {
        try (Program program = Program.start(home)) {
            Path recording = record(program, 20, 10);
            watch(program, recording);
            // With record(20, 10), these inputs add one marker and two camera keyframes; a seek
            // falls between the two keyframe presses, which gives them different x values.
            program.send("key 25 press", "tick 2", "key 50 press", "key 37 press", "tick 2", "key 205 press", "tick 5",
                    "key 37 press", "tick 2", "key 46 press", "tick 2");
            program.await("[WorldOverlay] publish Replay Viewer camera path: 7 lines, 0 boxes, 0 labels")
                    .await("[ReplayPlayback] camera 10.00 65.62 0.00 yaw 0.0 pitch 0.0 fov 70.0");
            // The editor saves its changes next to the recording, under the recording's full path
            // with ".edit.json" added.
            Map<String, Object> edits = Program.json(Path.of(recording + ".edit.json"));
            assertEquals(1, ((List<?>) edits.get("markers")).size());
            List<?> keyframes = (List<?>) ((Map<?, ?>) edits.get("cameraPath")).get("keyframes");
            assertEquals(List.of(0.0, 10.0), keyframes.stream().map(key -> ((Map<?, ?>) key).get("x")).toList());
            program.quit();
        }
    }

    @Test
    void exportWritesPngFramesAndAnMp4() throws Exception {
        Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        // The config is written before start so the first export produces a PNG sequence at
        // 1280x720 and 24 FPS.
        Files.writeString(home.resolve(".config/neutron/standalone/1.21.4/config.json"), "{\"modules\": {\"Replay Viewer\":"
                + " {\"settings\": {\"Export Codec\": \"PNG Sequence\", \"Export Resolution\": \"1280x720\", \"Export FPS\": \"24\"}}}}");
        try (Program program = Program.start(home)) {
            Path recording = record(program, 10, 10);
            watch(program, recording);
            // Each export is named after the recording's file name with ".nrp" removed.
            String name = recording.getFileName().toString().replace(".nrp", "");
            Path exports = home.resolve(".minecraft/neutron/exports");
            program.send("key 34 press").await("Exported replay to " + exports.resolve(name + "-frames"));
            List<Path> frames = Program.files(exports.resolve(name + "-frames"), "frame-");
            assertTrue(frames.size() > 20, "frames " + frames.size());
            // A first frame 1280 pixels wide shows that the Export Resolution setting was applied.
            assertEquals(1280, ImageIO.read(exports.resolve(name + "-frames/frame-000000.png").toFile()).getWidth());
            // This second export goes through the replay screen's export form and picks H.264
            // there in place of the configured PNG codec, so the same name now ends in .mp4.
            program.send("key 64 press", "tick 3", "click 300 425", "tick 2", "click 200 330", "tick 1", "click 500 425");
            program.await("Exported replay to " + exports.resolve(name + ".mp4"));
            byte[] video = Files.readAllBytes(exports.resolve(name + ".mp4"));
            // In an MP4 file, bytes 4 to 7 hold the type of the first box, which is "ftyp".
            assertEquals("ftyp", new String(video, 4, 4));
            program.quit();
        }
    }

    @Test
    void libraryListsTheRecordingsWithTheirDetails() throws Exception {
        Files.createDirectories(replays());
        // The sixth byte differs from the damaged file in the other test, but the magic bytes
        // match; the library must still list this file as its second row.
        Files.write(replays().resolve("broken.nrp"), new byte[] {'N', 'R', 'P', 0, 0, 3});
        // A modification time of zero puts this file older than the fresh recording.
        Files.setLastModifiedTime(replays().resolve("broken.nrp"), FileTime.fromMillis(0));
        try (Program program = Program.start(home)) {
            Path recording = record(program, 10, 10);
            watch(program, recording);
            program.send("key 64 press", "tick 2").await("[ScreenFactory] open REPLAY");
            // The wait gives the screen time to fill the library before the frame is taken.
            program.send("sleep 500", "tick 2");
            BufferedImage library = program.frame();
            // Rows sit 22 pixels apart, so y 300, 322 and 344 cross the first three rows; two
            // recordings fill the first two rows, and the third row must have no light pixels at
            // all.
            assertTrue(text(library, 300) > 5, "first row");
            assertTrue(text(library, 322) > 5, "second row");
            assertEquals(0, text(library, 344), "no third row");
            assertTrue(text(library, 453) > 5, "details");
            program.send("key 208 press", "sleep 500", "tick 2");
            // Key 208 moves the selection, which must redraw the details line in the 760 by 16
            // area at (45, 446).
            assertNotEquals(0, Program.changed(library, program.frame(), 45, 446, 760, 16));
            program.quit();
        }
    }

    @Test
    void refusesADamagedAndAForeignRecording() throws Exception {
        Files.createDirectories(replays());
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(replays().resolve("foreign.nrp")))) {
            // The file is well formed but declares protocol 774 and version 1.21.11, so it fails
            // on the game check rather than on its structure.
            PhasedNrp.Writer writer = new PhasedNrp.Writer(out, new PhasedNrp.Header(774, 0, Map.of("mcversion", "1.21.11")));
            writer.write(PhasedNrp.Kind.BOOTSTRAP_END, PhasedNrp.Phase.PLAY, 0, new byte[0]);
            writer.finish(0);
        }
        // A modification time of zero makes the foreign file older, so leaving the world tries the
        // damaged file first.
        Files.setLastModifiedTime(replays().resolve("foreign.nrp"), FileTime.fromMillis(0));
        // The fourth byte, '?', is what fails the magic check and produces "Invalid NRP magic".
        Files.write(replays().resolve("damaged.nrp"), new byte[] {'N', 'R', 'P', '?', 0, 3});
        try (Program program = Program.start(home)) {
            program.send("join", "tick 2");
            switchOn(program, 230, true);
            program.send("leave").await("Could not play recording " + replays().resolve("damaged.nrp"))
                    .await("java.io.IOException: Invalid NRP magic");
            // Deleting the damaged file leaves the foreign one as the only recording, so the next
            // leave tries it.
            Files.delete(replays().resolve("damaged.nrp"));
            program.send("join", "tick 2");
            switchOn(program, 230, false);
            program.send("leave").await("Could not play recording " + replays().resolve("foreign.nrp"))
                    .await("java.io.IOException: Unsupported Minecraft protocol 774");
            // Neither file may ever reach the point where playback opens.
            assertTrue(!program.quit().contains("[ReplayPlayback] open"));
        }
    }

    /** Light text pixels along one row of the library panel. */
    private static int text(BufferedImage frame, int y) {
        int count = 0;
        // getRGB returns ARGB, so the mask keeps the blue channel; x runs from 45 to 799, and a
        // blue value above 0xB0 counts as light text on the dark panel.
        for (int x = 45; x < 800; x++) if ((frame.getRGB(x, y) & 0xFF) > 0xB0) count++;
        return count;
    }

    /** The setting names of a module's published row. */
    private static List<?> settings(Program program, String module) throws Exception {
        // The module's entry in final-modules.json holds a list of setting objects, and only each
        // object's "name" is kept, in order.
        return ((List<?>) program.published("final-modules.json").get(module).get("settings")).stream()
                .map(setting -> ((Map<?, ?>) setting).get("name")).toList();
    }
}
