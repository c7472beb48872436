/*
 * One test per G–M feature, registered by the session (G2mFeatures). Each starts the
 * program as a user does, with the module bound to J (36) and its settings in the stored
 * preferences, checks it is published as available, joins a world, presses J to turn it on,
 * drives the stand-in game through its console and checks what the module asked the game to do:
 * port lines, frames and the Mumble link file.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own program in a fresh temporary home and closes it through
 * try-with-resources, so close runs even when an assertion fails.
 */
class G2mJobsTest {
    @TempDir
    Path home;

    private static Program toggle(Program program) throws Exception {
        // J followed by two ticks turns the module on or off, depending on its current state.
        // Returning the program lets awaits be chained on the toggle.
        return program.send("key 36 press", "tick 2");
    }

    /** Pixels of exactly one colour inside a rectangle. */
    private static int pixels(BufferedImage frame, int argb, int x, int y, int width, int height) {
        // Matches the full ARGB value, alpha included. The rectangle must lie inside the frame,
        // because BufferedImage.getRGB throws for coordinates outside it.
        int count = 0;
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) if (frame.getRGB(i, j) == argb) count++;
        }
        return count;
    }

    @Test
    void glintColorizerSetsTheGlintColour() throws Exception {
        try (Program program = Program.start(home, "Glint Colorizer", "\"Color\": \"00FF00\"")) {
            program.send("set inventory.0 minecraft:enchanted_book", "tick 1");
            // No pure green is drawn before the module is on, so any green that appears later
            // comes from the colorizer.
            assertEquals(0, pixels(program.frame(), 0xFF00FF00, 700, 340, 100, 90));
            toggle(program).await("[G2mGlint] glint hand color FF00FF00 speed 1.0 scale 1.00");
            assertTrue(pixels(program.frame(), 0xFF00FF00, 700, 340, 100, 90) > 500);
            // The second toggle must remove the style, and the count must drop back to zero.
            toggle(program).await("[G2mGlint] style removed");
            assertEquals(0, pixels(program.frame(), 0xFF00FF00, 700, 340, 100, 90));
        }
    }

    @Test
    void guiScaleChangesTheGuiScaleAndRestoresIt() throws Exception {
        try (Program program = Program.start(home, "GUI Scale", "\"Horizontal Scale\": 3, \"Vertical Scale\": 4")) {
            BufferedImage option = program.frame();
            toggle(program).await("[G2mGuiScale] gui scale 3.0 x 4.0");
            // Only the bottom strip of the frame is compared for the scale change.
            assertTrue(Program.changed(option, program.frame(), 200, 380, 454, 100) > 500);
            toggle(program).await("[G2mGuiScale] gui scale 2.0 x 2.0 (the option)");
            // After the scale is restored to the option's value, the whole frame must match the
            // first one pixel for pixel.
            assertEquals(0, Program.changed(option, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void hitColorTintsHurtEntities() throws Exception {
        String settings = "\"Color\": \"0000FF\", \"Opacity\": 100, \"Color Armor\": false";
        try (Program program = Program.start(home, "Hit Color", settings)) {
            program.send("entity z1 zombie 0 64 3", "entity z1 armor 3 iron_helmet", "attack z1");
            assertEquals(0, pixels(program.frame(), 0xFF0000FF, 380, 200, 100, 230));
            // Twelve ticks let the hurt state from the first attack, made before the module was
            // on, wear off, so the next attack is the first one seen with the tint.
            program.send("tick 12");
            toggle(program).await("[G2mHitColor] tint FF0000FF armor false");
            BufferedImage hurt = program.send("attack z1").frame();
            assertTrue(pixels(hurt, 0xFF0000FF, 380, 200, 100, 230) > 5000);
            // Color Armor is false, so the helmet's own grey pixels must remain next to the blue
            // body.
            assertTrue(pixels(hurt, 0xFFA0A0A0, 380, 200, 100, 230) > 1000);
            program.send("tick 12");
            // Once the hurt state has passed, no tinted pixel remains.
            assertEquals(0, pixels(program.frame(), 0xFF0000FF, 380, 200, 100, 230));
        }
    }

    @Test
    void horseStatsShowTheRiddenHorse() throws Exception {
        try (Program program = Program.start(home, "Horse Stats", "")) {
            program.send("entity h1 horse 0 64 2 26", "entity h1 attribute movement_speed 0.3375",
                    "entity h1 attribute jump_strength 1.0");
            toggle(program);
            BufferedImage walking = program.frame();
            program.send("set vehicle h1", "tick 1");
            BufferedImage riding = program.frame();
            program.send("entity h1 attribute jump_strength 0.5", "tick 1");
            // Mounting the horse must change the stats panel, and changing only the jump strength
            // must change it again.
            assertTrue(Program.changed(walking, riding, 20, 260, 160, 80) > 500);
            assertTrue(Program.changed(riding, program.frame(), 20, 260, 160, 80) > 10);
        }
    }

    @Test
    void itemCounterCountsTheChosenItems() throws Exception {
        try (Program program = Program.start(home, "Item Counter", "\"Items\": \"Arrow\", \"Held Item\": false")) {
            toggle(program).send("set inventory.3 minecraft:arrow*16", "tick 1");
            BufferedImage sixteen = program.frame();
            // Sixteen arrows split as ten plus six, with stone added, keep the total unchanged.
            // The counter's box must stay identical because only arrows are counted.
            program.send("set inventory.3 minecraft:arrow*10", "set inventory.4 minecraft:arrow*6",
                    "set inventory.5 minecraft:stone*9", "tick 1");
            assertEquals(0, Program.changed(sixteen, program.frame(), 680, 250, 174, 100));
            // One more arrow changes the total, so the box must change.
            program.send("set inventory.6 minecraft:arrow", "tick 1");
            assertTrue(Program.changed(sixteen, program.frame(), 680, 250, 174, 100) > 10);
        }
    }

    @Test
    void killSoundsPlayTheChosenSoundOnAKill() throws Exception {
        try (Program program = Program.start(home, "Kill Sounds", "\"Sound\": \"Bell\", \"Pitch\": 1.5")) {
            toggle(program).await("[G2mKillSounds] listener set");
            // Attacking z1 alone must not produce a play line. The following await and the count
            // show that only the attack on z2 is expected to make the module play the sound.
            program.send("entity z1 zombie 2 64 0 5", "entity z2 zombie -2 64 0 1", "attack z1", "tick 2");
            program.send("attack z2", "tick 2").await("[G2mKillSounds] play minecraft:block.bell.use pitch 1.5 volume 1.0");
            program.await("[Game] sound minecraft:block.bell.use");
            // Exactly one play line over both attacks, with the configured sound, pitch 1.5 and
            // volume 1.0.
            assertEquals(1, program.output().split("\\[G2mKillSounds\\] play").length - 1);
        }
    }

    @Test
    void knockbackTrainerShowsKnockbackTaken() throws Exception {
        try (Program program = Program.start(home, "Knockback Trainer", "")) {
            toggle(program).await("[G2mKnockback] listener set");
            BufferedImage waiting = program.frame();
            program.send("damage 1", "motion 0.4 0.36 0", "tick 3");
            BufferedImage hit = program.frame();
            program.send("damage 1", "motion 0 0.2 -0.3", "tick 3");
            // Each hit with a different motion must change the readout panel, first from the
            // waiting frame and then from the first hit.
            assertTrue(Program.changed(waiting, hit, 680, 130, 174, 100) > 100);
            assertTrue(Program.changed(hit, program.frame(), 680, 130, 174, 100) > 100);
        }
    }

    @Test
    void momentumShowsTheSpeed() throws Exception {
        try (Program program = Program.start(home, "Momentum", "")) {
            toggle(program).send("tick 5");
            BufferedImage standing = program.frame();
            program.send("key 17 down", "tick 8");
            BufferedImage walking = program.frame();
            program.send("tick 4");
            // Four more ticks at the same walking speed leave the speed box unchanged.
            assertEquals(0, Program.changed(walking, program.frame(), 20, 240, 160, 80));
            program.send("key 29 down", "tick 8");
            // Holding the second key changes the shown speed, and walking also differs from
            // standing.
            assertTrue(Program.changed(walking, program.frame(), 20, 240, 160, 80) > 10);
            assertTrue(Program.changed(standing, walking, 20, 240, 160, 80) > 10);
        }
    }

    @Test
    void mumbleLinkWritesThePositionEachTick() throws Exception {
        // The shared-memory file is named by the process's uid. The "unix:uid" attribute limits
        // this test to Unix-like systems.
        Path link = Paths.get("/dev/shm", "MumbleLink." + Files.getAttribute(Paths.get("/proc/self"), "unix:uid"));
        // The file is created zero-filled before the program starts, so the module writes into an
        // existing mapping.
        Files.write(link, new byte[10580]);
        try (Program program = Program.start(home, "Mumble Link", "")) {
            toggle(program).send("set x 10.5", "tick 2").frame();
            // Native byte order is used to read back what the module wrote in place.
            ByteBuffer memory = ByteBuffer.wrap(Files.readAllBytes(link)).order(ByteOrder.nativeOrder());
            program.send("tick 5").frame();
            int ticks = ByteBuffer.wrap(Files.readAllBytes(link)).order(ByteOrder.nativeOrder()).getInt(4);
            assertEquals(2, memory.getInt(0));
            assertEquals(10.5f, memory.getFloat(8));
            assertEquals("Player", new String(memory.array(), 1104, 24, Charset.forName("UTF-32LE")));
            // The tick counter at offset 4 must have advanced by at least the five ticks sent
            // between the two reads.
            assertTrue(ticks >= memory.getInt(4) + 5, ticks + " " + memory.getInt(4));
        } finally {
            // The link file is deleted even when the program or an assertion fails.
            Files.delete(link);
        }
    }
}
