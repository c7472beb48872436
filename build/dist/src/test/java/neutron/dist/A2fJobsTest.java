/*
 * One test per A–F feature. Each starts the program as a user does, with the module bound
 * to J (36) and its settings in the stored preferences, checks that the ServiceLoader route
 * published it as available, joins a world, presses J to turn it on, drives the stand-in game
 * through its console and checks what the module asked the game to do: port lines, state and
 * frames.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every test runs the whole program in its own temporary home inside try-with-resources, so stored
 * preferences start fresh and the program is closed even when an assertion fails.
 */
class A2fJobsTest {
    /**
     * JUnit gives each test a new empty directory here, which serves as the program's home.
     */
    @TempDir
    Path home;

    /** Starts with the module bound to J and these stored settings, and joins a world. */
    private Program start(String module, String settings) throws Exception {
        return Program.start(home, module, settings);
    }

    private static Program toggle(Program program) throws Exception {
        // The two ticks give the program time to handle the key before output or a frame is read.
        // Calling this again turns the module off, as the Action Bar and Fullbright tests do.
        return program.send("key 36 press", "tick 2");
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one is the
        // occurrence count even when the text ends with the part. For example, "a|b|" split on "|"
        // gives 3 pieces, so the count is 2. Pattern.quote keeps "[" in parts such as "[Game]"
        // from acting as regex syntax.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    void actionBarRestylesTheActionBarText() throws Exception {
        try (Program program = start("Action Bar", "\"Scale\": 1.5, \"Vertical Offset (px)\": -20")) {
            program.send("actionbar Hello world");
            BufferedImage vanilla = program.frame();
            // The stored Scale and Vertical Offset come back as 1.5 and -20.0. Opacity and shadow
            // were not in the settings, so the line shows the values used without them.
            toggle(program).await("[ActionBarAccess] style scale 1.5 offset -20.0 opacity 1.0 shadow false hidden false");
            // Turning the module on must change more than 100 pixels in the given region. Turning
            // it off must restore the vanilla pixels exactly, with zero changed.
            assertTrue(Program.changed(vanilla, program.frame(), 300, 300, 254, 110) > 100);
            toggle(program).await("[ActionBarAccess] style vanilla");
            assertEquals(0, Program.changed(vanilla, program.frame(), 300, 300, 254, 110));
        }
    }

    @Test
    void audioSubtitlesListHeardSounds() throws Exception {
        try (Program program = start("Audio Subtitles", "")) {
            toggle(program).await("[SubtitleFeed] listener set");
            BufferedImage quiet = program.frame();
            program.send("sound minecraft:entity.zombie.ambient 1 100 64 0", "tick 1");
            // The first sound must leave the subtitle region untouched. Only the second one, with
            // different arguments, may draw there.
            assertEquals(0, Program.changed(quiet, program.frame(), 600, 300, 254, 180));
            program.send("sound minecraft:block.chest.open 1 5 64 0", "tick 1");
            assertTrue(Program.changed(quiet, program.frame(), 600, 300, 254, 180) > 100);
        }
    }

    @Test
    void bossbarDrawsTheBossBars() throws Exception {
        try (Program program = start("Bossbar", "")) {
            program.send("boss wither 0.5 Wither");
            BufferedImage vanilla = program.frame();
            toggle(program).await("[BossFeed] renderer set");
            BufferedImage drawn = program.frame();
            int barColor = 0, vanillaBar = 0;
            // Exact colour counts across x 200 to 653 and y 0 to 79 must find the first colour on
            // more than 200 pixels and the second on none. The message prints both counts if this
            // fails.
            for (int x = 200; x < 654; x++) {
                for (int y = 0; y < 80; y++) {
                    if (drawn.getRGB(x, y) == 0xFFFF55FF) barColor++;
                    if (drawn.getRGB(x, y) == 0xFFEC00B8) vanillaBar++;
                }
            }
            assertTrue(barColor > 200 && vanillaBar == 0, barColor + " " + vanillaBar);
            assertTrue(Program.changed(vanilla, drawn, 200, 0, 454, 80) > 1000);
        }
    }

    @Test
    void comboCountsConsecutiveHits() throws Exception {
        try (Program program = start("Combo", "")) {
            program.send("entity z1 zombie 2 64 0");
            toggle(program).await("[CombatFeed] attack listener set");
            BufferedImage none = program.frame();
            // Twelve ticks after each attack let the hit land before the frame is taken. The third
            // attack is awaited through the game's health line, so the frame reflects three hits.
            program.send("attack z1", "tick 12");
            BufferedImage one = program.frame();
            program.send("attack z1", "tick 12", "attack z1", "tick 2").await("[Game] hit z1 health 17.0");
            BufferedImage three = program.frame();
            assertTrue(Program.changed(none, one, 0, 380, 200, 100) > 10);
            assertTrue(Program.changed(one, three, 0, 380, 200, 100) > 10);
            // Taking damage must clear the combo, leaving the region equal to the frame taken
            // before any hit.
            program.send("damage 1", "tick 2");
            assertEquals(0, Program.changed(none, program.frame(), 0, 380, 200, 100));
        }
    }

    @Test
    void cooldownsShowItemCooldowns() throws Exception {
        try (Program program = start("Cooldowns", "")) {
            program.send("set inventory.0 minecraft:ender_pearl*16");
            toggle(program).await("[ItemUseFeed] use listener set");
            BufferedImage idle = program.frame();
            // The awaited use line shows the pearl was used, so the cooldown must show. After the
            // sleep command the region must match the idle frame again.
            program.send("key -99 down", "tick 3", "key -99 up").await("[Game] use minecraft:ender_pearl");
            assertTrue(Program.changed(idle, program.frame(), 0, 100, 250, 80) > 100);
            program.send("sleep 1100");
            assertEquals(0, Program.changed(idle, program.frame(), 0, 100, 250, 80));
        }
    }

    @Test
    void dayCounterShowsTheWorldDay() throws Exception {
        try (Program program = start("Day Counter", "")) {
            // 288000 is twelve of the game's 24000-tick days, hence day12. 2952000 is 123 days,
            // and that change must redraw the counter.
            program.send("set dayTime 288000");
            BufferedImage world = program.frame();
            toggle(program);
            BufferedImage day12 = program.frame();
            program.send("set dayTime 2952000", "tick 1");
            assertTrue(Program.changed(world, day12, 650, 0, 204, 80) > 100);
            assertTrue(Program.changed(day12, program.frame(), 650, 0, 204, 80) > 10);
        }
    }

    @Test
    void f3DisplayRestylesTheDebugRows() throws Exception {
        // 16711680 is 0xFF0000 with no alpha byte, yet the port reports FFFF0000, so Background
        // Opacity 100 supplies full alpha.
        try (Program program = start("F3 Display", "\"Background Color\": 16711680, \"Background Opacity\": 100")) {
            program.send("key 61 press", "tick 1");
            // The pixel at (2, 10) must not already be red before the module is on, so the later
            // equality shows the module's background.
            assertNotEquals(0xFFFF0000, program.frame().getRGB(2, 10));
            toggle(program).await("[DebugRowsAccess] style background FFFF0000 label FFE0E0E0 value FFE0E0E0 shadow false");
            assertEquals(0xFFFF0000, program.frame().getRGB(2, 10));
        }
    }

    @Test
    void f3DisplayTakesAnArgbColourString() throws Exception {
        try (Program program = start("F3 Display", "\"Label Color\": \"#FF00FF00\"")) {
            // await matches a fragment, and here it checks that the "#AARRGGBB" string keeps its
            // own alpha.
            toggle(program.send("key 61 press", "tick 1")).await("label FF00FF00 value");
        }
    }

    @Test
    void fastUseCapsTheUseDelay() throws Exception {
        try (Program program = start("Fast Use", "")) {
            program.send("set inventory.0 minecraft:snowball*16", "key -99 down", "tick 20", "key -99 up");
            program.frame();
            // The output keeps growing, so the vanilla count is taken first and subtracted from
            // the later total. Over the same 20-tick hold, at most 6 vanilla uses against at least
            // 15 separates the game's delay from the module's value, which the port reports
            // lowered from 4 to 0.
            int vanilla = count(program.output(), "[Game] use minecraft:snowball");
            toggle(program).send("key -99 down", "tick 20", "key -99 up");
            program.frame();
            int fast = count(program.output(), "[Game] use minecraft:snowball") - vanilla;
            assertTrue(vanilla <= 6 && fast >= 15, vanilla + " " + fast);
            assertTrue(program.output().contains("[UseDelayAccess] use delay 4 -> 0"));
        }
    }

    @Test
    void fovAppliesItsStateFovsToTheWorldFov() throws Exception {
        try (Program program = start("FOV", "\"Custom State FOVs\": true, \"Sprint FOV\": 100, \"Flying FOV\": 90")) {
            toggle(program).await("[WorldFovAccess] policy set");
            // The "before" values are the game's own FOV in each state. Each one is replaced by
            // the matching stored setting: 100 while key 29 is held, and 90 once flying.
            program.send("key 29 down", "tick 12").await("[WorldFovAccess] fov 80.5 -> 100.0");
            program.send("key 29 up", "set flying true", "tick 12").await("[WorldFovAccess] fov 77.0 -> 90.0");
        }
    }

    @Test
    void freelookOrbitsWhileItsKeyIsHeld() throws Exception {
        try (Program program = start("Freelook", "")) {
            toggle(program).await("[OrbitCameraAccess] turn handler set");
            program.send("key 56 down", "tick 2", "turn 40 10", "tick 1", "state");
            // The first await accepts the zero orbit logged before the turn. The regex then needs
            // a non-zero orbit, while the player's own yaw and pitch stay at 0. After release, the
            // same kind of turn reaches the player instead.
            program.await("[OrbitCameraAccess] orbit yaw 0.0 pitch 0.0 back").await("[Game] LocalPlayer");
            assertTrue(Pattern.compile("orbit yaw [1-9][\\d.]* pitch [1-9][\\d.]* back").matcher(program.output()).find());
            assertTrue(program.output().contains(" yaw=0.0 pitch=0.0 "));
            program.send("key 56 up", "tick 2", "turn 30 0", "state");
            program.await("[OrbitCameraAccess] orbit cleared").await(" yaw=30.0 pitch=0.0 ");
        }
    }

    @Test
    void fullbrightRaisesGammaWhileOn() throws Exception {
        try (Program program = start("Fullbright", "")) {
            program.send("set dayTime 18000", "tick 1");
            int night = program.frame().getRGB(400, 400);
            // Gamma must rise from 0.5 to 16 and then be released to exactly 0.5. The pixel at
            // (400, 400) must then match the night frame, and the last assertion checks that the
            // lit colour really differs from night.
            toggle(program).await("[OwnedGammaAccess] gamma 0.5 -> 16.0");
            assertEquals(0xFF5C8A3A, program.frame().getRGB(400, 400));
            toggle(program).await("[OwnedGammaAccess] gamma released -> 0.5");
            assertEquals(night, program.frame().getRGB(400, 400));
            assertNotEquals(0xFF5C8A3A, night);
        }
    }
}
