/*
 * One test per job of "Emotes", through the program as the user starts it with the
 * module enabled in the stored preferences, in a world. The wheel key is N (49); the wheel is
 * centred in the 854x480 window with a radius of 165 px, so its top sector (Beacon Arc) is clicked
 * at (427, 141). What the stand-in player is asked to play are the "[LocalEmotes]" lines; what the
 * presence consumer receives reaches the badges, whose heartbeat to the stand-in badge service
 * carries the emote.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmotesJobsTest {
    static final String EMOTES = "\"Emotes\": {\"enabled\": true}";

    @TempDir
    Path home;

    /** White text pixels in the 120x24 label box centred on a point. */
    private static int white(BufferedImage frame, int x, int y) {
        int count = 0;
        for (int i = x - 60; i < x + 60; i++) {
            for (int j = y - 12; j < y + 12; j++) if ((frame.getRGB(i, j) & 0xE0E0E0) == 0xE0E0E0) count++;
        }
        return count;
    }

    /** With Neutron Badges signed in to the stand-in badge service, the presence consumer's emote reaches its heartbeat. */
    @Test
    void wheelKeyOpensTheWheelAndASectorPlaysItsEmote() throws Exception {
        try (Service service = BadgesJobsTest.service(home.resolve("service"), null, null, null);
                Program program = BadgesJobsTest.start(home, service.address(), EMOTES)) {
            program.send("join");
            BadgesJobsTest.logged(service, "heartbeat Player visible");
            program.send("key 49 press", "tick 2").await("[ScreenFactory] open CLICK_GUI");
            BufferedImage wheel = program.frame();
            // The three sector titles: Beacon Arc on top, Pocket Pulse lower right, Tide Step lower left.
            for (int[] title : new int[][] {{427, 133}, {520, 294}, {334, 294}}) {
                assertTrue(white(wheel, title[0], title[1]) > 20, title[0] + "," + title[1]);
            }
            program.send("click 427 141", "tick 12").await("[LocalEmotes] sampler set")
                    .await("[ScreenFactory] close CLICK_GUI").await("[LocalEmotes] pose rightPitch=-");
            BadgesJobsTest.logged(service, "heartbeat Player visible cosmetics={} emote=beacon_arc");
        }
    }

    @Test
    void escapeClosesTheWheelWithoutPlaying() throws Exception {
        try (Program program = Program.startWith(home, EMOTES)) {
            program.send("key 49 press", "tick 2", "key 1 press", "tick 2").await("[ScreenFactory] close CLICK_GUI");
            program.send("tick 2", "state LocalEmotes").await("[LocalEmotes] pose none");
            assertFalse(program.output().contains("sampler set"), program.output());
        }
    }

    @Test
    void noEmoteStartsWhileFreelookOwnsTheCamera() throws Exception {
        try (Program program = Program.startWith(home, EMOTES + ", \"Freelook\": {\"enabled\": true}")) {
            program.send("key 56 down", "tick 3").await("[OrbitCameraAccess] orbit yaw");
            program.send("key 49 press", "tick 2", "click 427 141", "tick 2", "state LocalEmotes")
                    .await("[ScreenFactory] close CLICK_GUI").await("[LocalEmotes] pose none");
            assertFalse(program.output().contains("sampler set"), program.output());
        }
    }
}
