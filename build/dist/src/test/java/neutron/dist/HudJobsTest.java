/*
 * One test per HUD module: each starts the program as a user does with only that module
 * switched on in the saved preferences, joins a world, changes what the module shows through the
 * stand-in game's console and checks the module's box in the frames. Boxes are those of the
 * modules' default places in the stand-in's 854x480 window.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test gets a fresh temporary home, so only the modules written by start are enabled.
 */
class HudJobsTest {
    /** Text of any HUD colour: the sky, the grass and the plates are darker in red. */
    private static final IntPredicate TEXT = rgb -> (rgb >> 16 & 0xFF) > 180;
    /**
     * Matches strongly red pixels: high red with low green and blue. It picks out warning text and
     * health bars.
     */
    private static final IntPredicate RED = rgb -> (rgb >> 16 & 0xFF) > 180 && (rgb >> 8 & 0xFF) < 110 && (rgb & 0xFF) < 110;

    @TempDir
    Path home;

    /** Starts the program with the given modules' saved preferences, e.g. "FPS": {"enabled": true}, and joins. */
    private Program start(String modules, String join) throws Exception {
        // The per-release directory under the temporary home is created first, so config.json can
        // be written before the program starts.
        Path release = Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        Files.writeString(release.resolve("config.json"), "{\"modules\": {" + modules + "}}");
        // The join argument is either a bare "join" or "join" with an address. Three ticks let the
        // first HUD frame settle before a test reads it.
        return Program.start(home).send(join, "tick 3");
    }

    private Program start(String module) throws Exception {
        // Enables a single module by name and joins the default world.
        return start("\"" + module + "\": {\"enabled\": true}", "join");
    }

    /** Pixels of a module's box that change when the commands run. */
    private int changes(String module, int x, int y, int width, int height, String... commands) throws Exception {
        try (Program program = start(module)) {
            BufferedImage before = program.frame();
            // The before frame is taken right after start, so only the effect of the given
            // commands is measured inside the box.
            int changed = Program.changed(before, program.send(commands).frame(), x, y, width, height);
            // quit is called before returning the count, and the try block still closes the
            // program afterwards.
            program.quit();
            return changed;
        }
    }

    /** Pixels inside a rectangle that match. */
    private static int count(BufferedImage image, int x, int y, int width, int height, IntPredicate rgb) {
        int count = 0;
        for (int i = x; i < x + width; i++) {
            // The rectangle must lie inside the frame, because getRGB throws for coordinates
            // outside it.
            for (int j = y; j < y + height; j++) if (rgb.test(image.getRGB(i, j))) count++;
        }
        return count;
    }

    @Test
    void keystrokesLightTheHeldKeys() throws Exception {
        try (Program program = start("Keystrokes")) {
            BufferedImage idle = program.frame();
            program.send("key 17 down", "click 100 100 0 down");
            BufferedImage held = program.frame();
            // One key is held and one mouse button is pressed. Two key boxes must light up, while
            // a third box must stay exactly as it was.
            assertTrue(Program.changed(idle, held, 755, 341, 36, 36) > 600);
            assertTrue(Program.changed(idle, held, 716, 416, 56, 20) > 400);
            assertEquals(0, Program.changed(idle, held, 793, 380, 36, 36));
            // The lit box must hold mostly bluish pixels, with high blue and low red.
            assertTrue(count(held, 756, 342, 34, 34, rgb -> (rgb & 0xFF) > 200 && (rgb >> 16 & 0xFF) < 120) > 600);
            program.quit();
        }
    }

    @Test
    void fpsShowsTheFrameRate() throws Exception {
        try (Program program = start("FPS")) {
            // Twenty-five ticks give the frame counter time before its text is counted.
            program.send("tick 25");
            assertTrue(count(program.frame(), 10, 10, 144, 26, TEXT) > 40);
            program.quit();
        }
    }

    @Test
    void cpsCountsTheClicks() throws Exception {
        // Two clicks of different buttons, each released, must change the CPS box.
        assertTrue(changes("CPS", 24, 296, 144, 48, "click 100 100 0 down", "tick 1", "click 100 100 0 up",
                "click 100 100 1 down", "tick 1", "click 100 100 1 up", "tick 1") > 20);
    }

    @Test
    void clockShowsTheTime() throws Exception {
        try (Program program = start("Clock")) {
            // The clock box must show text right after joining, with no ticks needed.
            assertTrue(count(program.frame(), 686, 302, 144, 28, TEXT) > 60);
            program.quit();
        }
    }

    @Test
    void memoryShowsTheHeap() throws Exception {
        try (Program program = start("Memory")) {
            assertTrue(count(program.frame(), 692, 190, 144, 32, TEXT) > 80);
            program.quit();
        }
    }

    @Test
    void coordinatesFollowThePlayer() throws Exception {
        assertTrue(changes("Coordinates", 24, 200, 144, 24, "set x 1234") > 20);
    }

    @Test
    void compassTurnsWithThePlayer() throws Exception {
        assertTrue(changes("Compass", 344, 24, 166, 56, "set yaw 90") > 100);
    }

    @Test
    void armorStatusListsTheWornPieces() throws Exception {
        try (Program program = start("Armor Status")) {
            // The box must be empty before any armor is worn.
            assertEquals(0, count(program.frame(), 24, 100, 144, 80, TEXT));
            program.send("set armor.3 minecraft:diamond_helmet@100/363", "set armor.0 minecraft:leather_boots@60/65");
            BufferedImage worn = program.frame();
            assertTrue(count(worn, 24, 100, 144, 80, TEXT) > 150);
            // At least one worn piece must be shown in red.
            assertTrue(count(worn, 24, 100, 144, 80, RED) > 60);
            program.quit();
        }
    }

    @Test
    void potionEffectsListTheGivenEffect() throws Exception {
        try (Program program = start("Potion Effects")) {
            assertEquals(0, count(program.frame(), 692, 252, 144, 26, TEXT));
            program.send("effect speed 1 600 Speed");
            assertTrue(count(program.frame(), 692, 252, 144, 26, TEXT) > 50);
            program.quit();
        }
    }

    @Test
    void targetHudShowsTheNearestPlayerAfterAHit() throws Exception {
        try (Program program = start("Target HUD")) {
            program.send("entity bob player 20 64 0 14 Bob");
            // A player 20 blocks away who has not been hit must not show up.
            assertEquals(0, count(program.frame(), 355, 278, 144, 43, TEXT));
            program.send("entity bob player 3 64 2 14 Bob", "attack bob").await("[Game] hit bob health 13.0");
            BufferedImage target = program.frame();
            assertTrue(count(target, 355, 278, 144, 18, TEXT) > 20);
            // After the hit, the name row and the red health bar under it must both be drawn.
            assertTrue(count(target, 390, 298, 90, 12, RED) > 150);
            program.quit();
        }
    }

    @Test
    void pingShowsTheLatencyInItsColour() throws Exception {
        try (Program program = start("\"Ping\": {\"enabled\": true}", "join play.example.org")) {
            program.send("set ping 20");
            BufferedImage fast = program.frame();
            program.send("set ping 400");
            BufferedImage slow = program.frame();
            assertTrue(count(fast, 10, 40, 144, 28, TEXT) > 60);
            // A ping of 20 draws no red, while a ping of 400 draws its text in red.
            assertEquals(0, count(fast, 10, 40, 144, 28, RED));
            assertTrue(count(slow, 10, 40, 144, 28, RED) > 60);
            program.quit();
        }
    }

    @Test
    void serverAddressShowsTheJoinedServer() throws Exception {
        try (Program program = start("\"Server Address\": {\"enabled\": true}", "join play.example.org:25565")) {
            BufferedImage first = program.frame();
            program.send("leave", "join mc.example.net", "tick 2");
            // Leaving and joining another server must change the address box.
            assertTrue(Program.changed(first, program.frame(), 10, 70, 144, 28) > 40);
            program.quit();
        }
    }

    @Test
    void locatorBarMarksAWaypointAndATeammate() throws Exception {
        try (Program program = start("\"Locator Bar\": {\"enabled\": true}, \"Waypoints\": {\"enabled\": true}", "join")) {
            program.send("key 48 press", "tick 2", "set x -10", "set z -30", "entity ann player -30 64 0 20 Ann", "team Ann");
            Path saved = home.resolve(".minecraft/neutron/waypoints.json");
            // Polls the waypoints file every 50 ms for up to 20 s, so the placed waypoint is saved
            // before the bar is checked.
            for (int i = 0; i < 400 && !Files.exists(saved); i++) Thread.sleep(50);
            BufferedImage bar = program.send("tick 25").frame();
            // The left half of the bar must hold bluish pixels and the right half greenish ones,
            // one marker in each.
            assertTrue(count(bar, 336, 400, 84, 20, rgb -> (rgb >> 16 & 0xFF) < 120 && (rgb & 0xFF) > 200) > 10);
            assertTrue(count(bar, 434, 400, 84, 20, rgb -> (rgb >> 8 & 0xFF) > 200 && (rgb & 0xFF) < 120) > 10);
            // The module must also report that it suppresses the game's own locator bar.
            assertTrue(program.quit().contains("[LocatorBarAccess] suppress true"));
        }
    }

    @Test
    void hudHeadsTheActiveModulesInTheAccent() throws Exception {
        // Accent -65536 is the signed ARGB int 0xFFFF0000, so the heading row is drawn in opaque
        // red.
        try (Program program = start("\"HUD\": {\"enabled\": true, \"settings\": {\"Accent\": -65536}},"
                + " \"FPS\": {\"enabled\": true}", "join")) {
            BufferedImage hud = program.frame();
            // The red heading row must lie above the FPS text row.
            assertTrue(count(hud, 700, 12, 144, 18, RED) > 40);
            assertTrue(count(hud, 700, 30, 144, 18, TEXT) > 40);
            program.quit();
        }
    }
}
