/*
 * One test per job of the N-S features: each starts the program as a user does with the
 * module bound to a key in the stored preferences, presses that key in a world of the stand-in
 * game and checks what the module asked the game to do: the port lines, the frame, the files
 * under the game directory (~/.minecraft).
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class N2sJobsTest {
    /**
     * JUnit gives each test a fresh empty directory; the program runs with it as user.home, so the
     * stored preferences and the game directory (.minecraft) both live beneath it.
     */
    @TempDir
    Path home;

    /** Starts the program with these stored module preferences, written with ' for ". */
    private Program start(String modules) throws Exception {
        // Program.release() resolves to this same folder; the directories must be created because
        // the temporary home starts empty.
        Path folder = Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        // Turns each single quote into a double quote so tests can write JSON inline, e.g. "'Nick
        // Hider': {'keybind': 34}" becomes {"modules": {"Nick Hider": {"keybind": 34}}}; an
        // apostrophe inside a value would be turned as well.
        Files.writeString(folder.resolve("config.json"), ("{'modules': {" + modules + "}}").replace('\'', '"'));
        // Program.start waits for the menu key registration and the published module catalog but
        // joins no world, so every test sends "join" itself.
        return Program.start(home);
    }

    /** Polls for up to 5 s for a file whose name ends so in a folder of the game directory. */
    private Path eventually(String folder, String ending) throws Exception {
        Path root = home.resolve(".minecraft").resolve(folder);
        // One hundred rounds with a 50 ms sleep after each give the 5 s; the sleep sits in the
        // update clause, so it also runs after the continue for a missing folder.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            // The folder may not exist until the program writes its first file there, and
            // Files.list would throw on it.
            if (!Files.isDirectory(root)) continue;
            // The listing stream holds an open directory handle, so try-with-resources closes it
            // each round.
            try (Stream<Path> files = Files.list(root)) {
                // The suffix is tested on the whole path string, so the ending can be a full file
                // name such as playtime.json or just an extension such as .png.
                Optional<Path> file = files.filter(f -> f.toString().endsWith(ending)).findFirst();
                if (file.isPresent()) return file.get();
            }
        }
        throw new AssertionError("No " + ending + " in " + root);
    }

    @Test
    void healthIndicatorShowsATargetsHealth() throws Exception {
        // No settings member is stored, so the module runs with its defaults.
        try (Program program = start("'Health Indicator': {'keybind': 34}")) {
            // Joins a world, adds a zombie, presses the bound key to turn the module on and runs
            // two ticks; the 14 in the entity line comes back as the health 14.0 in the expected
            // line.
            program.send("join", "entity z1 zombie 0 64 3 14 Zombie", "key 34 press", "tick 2");
            // await only needs the output to contain this text, so other output before or after it
            // does not matter.
            program.await("[HealthIndicatorAccess] Zombie 14.0/20.0 -> Game Hearts \"\" {EMPTY=10, FULL=7}");
            program.quit();
        }
    }

    @Test
    void nametagRestylesNametags() throws Exception {
        try (Program program = start("'Nametag': {'keybind': 34, 'settings': {'Scale': 1.5, 'Replace Own Color': true,"
                + " 'Own Color': 16733525}}")) {
            // The two awaited lines come from one tick: one for the zombie and one for the
            // player's own nametag.
            program.send("join", "entity z1 zombie 2 64 6 20 Zombie", "key 34 press", "key 63 press", "tick 2");
            // The zombie keeps white FFFFFFFF because Replace Own Color only affects the player's
            // own tag; the 1.50 comes from the Scale setting.
            program.await("[NametagAccess] Zombie visible true background 0.25 scale 1.50 shadow false color FFFFFFFF");
            // Own Color 16733525 is 0xFF5555; printed with a full alpha byte it becomes FFFF5555.
            program.await("[NametagAccess] Player visible true background 0.25 scale 1.50 shadow false color FFFF5555");
            program.quit();
        }
    }

    @Test
    void nickHiderReplacesThePlayersName() throws Exception {
        try (Program program = start("'Nick Hider': {'keybind': 34, 'settings': {'Nickname': 'Ghost'}}")) {
            // "Player" appears both as the bracketed sender and inside "Players"; the expected
            // line shows that only the bracketed name is replaced.
            program.send("join", "chat <Player> hi Players", "key 34 press", "tick 2");
            program.await("[NicknameAccess] \"<Player> hi Players\" -> \"<Ghost> hi Players\"");
            program.quit();
        }
    }

    @Test
    void packDisplayShowsTheSelectedPack() throws Exception {
        try (Program program = start("'Pack Display': {'keybind': 34}")) {
            program.send("join", "pack add Faithful 32x", "pack select Faithful", "tick 2");
            // Frame taken before the key press, so it is the baseline without the module.
            BufferedImage world = program.frame();
            program.send("key 34 press", "tick 2");
            BufferedImage faithful = program.frame();
            program.send("pack add Alpha", "pack select Alpha", "tick 2");
            // Counts differing pixels in the rectangle x 600 to 854 and y 300 to 380; more than
            // 100 means something was drawn there once the module was on.
            assertTrue(Program.changed(world, faithful, 600, 300, 254, 80) > 100);
            // A lower threshold: switching the selected pack from Faithful to Alpha only has to
            // change the drawn content.
            assertTrue(Program.changed(faithful, program.frame(), 600, 300, 254, 80) > 10);
            program.quit();
        }
    }

    @Test
    void packOrganizerOrdersPacks() throws Exception {
        try (Program program = start("'Pack Organizer': {'keybind': 34, 'settings': {'Sort By': 'Recent',"
                + " 'Selected First': true}}")) {
            // Packs are added in the order Zeta, Alpha, Faithful, Mid; Faithful is selected a tick
            // before Alpha; the first key press turns the module on and the second turns it off.
            program.send("join", "pack add Zeta", "pack add Alpha", "pack add Faithful", "pack add Mid",
                    "pack select Faithful", "tick 1", "pack select Alpha", "key 34 press", "tick 2", "key 34 press", "tick 2");
            // With Recent and Selected First, the selected packs (marked *) come first with Alpha,
            // the later selection, ahead of Faithful; the unselected packs keep their added order,
            // Zeta then Mid.
            program.await("[PackOrganizerAccess] RECENT, selected first: [Alpha*, Faithful*, Zeta, Mid]");
            // After the module is turned off, the expected order is the added order again with the
            // selection marks kept.
            program.await("[PackOrganizerAccess] restored: [Zeta, Alpha*, Faithful*, Mid]");
            program.quit();
        }
    }

    @Test
    void playtimeShowsAndPersistsPlayTime() throws Exception {
        try (Program program = start("'Playtime': {'keybind': 34}")) {
            program.send("join mc.example.net", "tick 2");
            BufferedImage world = program.frame();
            // Forty ticks pass with the module on so the shown time can move away from the first
            // frame.
            program.send("key 34 press", "tick 40");
            // The rectangle is x 0 to 200, y 140 to 200.
            assertTrue(Program.changed(world, program.frame(), 0, 140, 200, 60) > 100);
            // The second press turns the module off; the test only looks for the file afterwards.
            program.send("key 34 press", "tick 2");
            Path file = eventually("neutron", "playtime.json");
            // The file can appear before the entry for this server is in it, so the test polls up
            // to 5 s more for "25565" in its text.
            for (int i = 0; i < 100 && !Files.readString(file).contains("25565"); i++) Thread.sleep(50);
            // The join address had no port, yet the stored key ends in :25565; the recorded value
            // must be at least 1500.
            assertTrue(((Number) Program.json(file).get("mc.example.net:25565")).longValue() >= 1500);
            program.quit();
        }
    }

    @Test
    void potionCounterCountsHealingPotions() throws Exception {
        try (Program program = start("'Potion Counter': {'keybind': 34}")) {
            // Slot 3 holds two healing potions and slot 20 one, so three are expected to be
            // counted.
            program.send("join", "set inventory.3 minecraft:splash_potion*2{minecraft:instant_health}",
                    "set inventory.20 minecraft:splash_potion{minecraft:instant_health}", "key 34 press", "tick 2");
            BufferedImage three = program.frame();
            // Empties slot 3 and puts poison potions in slot 4, which leaves one healing potion;
            // the poison potions must not count.
            program.send("set inventory.3 -", "set inventory.4 minecraft:splash_potion*2{minecraft:poison}");
            BufferedImage one = program.frame();
            // Two healing potions in slot 5 bring the total back to three, but in a different slot
            // from the first frame.
            program.send("set inventory.5 minecraft:splash_potion*2{minecraft:instant_health}");
            assertTrue(Program.changed(three, one, 0, 380, 200, 100) > 10);
            // Zero changed pixels means the display depends only on the total count, not on which
            // slots hold it.
            assertEquals(0, Program.changed(three, program.frame(), 0, 380, 200, 100));
            program.quit();
        }
    }

    @Test
    void pvpInfoShowsCombatInfoOnHits() throws Exception {
        try (Program program = start("'PvP Info': {'keybind': 34}")) {
            // The second entity line gives the player p2 armor before the module is turned on.
            program.send("join", "entity p2 player 0 64 2.5 20 Steve", "entity p2 armor 3 Diamond_Helmet",
                    "key 34 press", "tick 2");
            BufferedImage before = program.frame();
            // A click at 427,240, the middle of the 854 by 480 frame; the await confirms the hit
            // reached p2 with one listener registered.
            program.send("click 427 240", "tick 2").await("[MeleeObservation] attacked p2 (1 listening)");
            // More than 300 pixels must change in the rectangle x 0 to 220, y 360 to 480.
            assertTrue(Program.changed(before, program.frame(), 0, 360, 220, 120) > 300);
            program.quit();
        }
    }

    @Test
    void quickplaySendsItsCommandOnItsKey() throws Exception {
        try (Program program = start("'Quickplay': {'keybind': 34, 'settings': {'Game 1 Key': 59}}")) {
            // The first press turns the module on, the press on the Game 1 Key sends the command,
            // and "state" prints the game state for the second await.
            program.send("join mc.hypixel.net", "key 34 press", "tick 2", "key 59 press", "tick 2", "state");
            // The awaits are chained, so the command line is found first and then hideGui=false.
            program.await("[QuickplayAccess] /play bedwars_eight_one").await("hideGui=false");
            program.quit();
        }
    }

    @Test
    void reachDisplayShowsTheLastHitsReach() throws Exception {
        try (Program program = start("'Reach Display': {'keybind': 34}")) {
            program.send("join", "entity z1 zombie 0 64 2.5 20 Zombie", "key 34 press", "tick 2");
            BufferedImage before = program.frame();
            // Same middle-of-frame click as the combat test; the reach display is checked below
            // the hit.
            program.send("click 427 240", "tick 2").await("[MeleeObservation] attacked z1 (1 listening)");
            assertTrue(Program.changed(before, program.frame(), 0, 340, 200, 80) > 100);
            program.quit();
        }
    }

    @Test
    void saturationShowsSaturationAndTheHeldFood() throws Exception {
        try (Program program = start("'Saturation': {'keybind': 34}")) {
            // Five cooked beef in slot 0, the starting selection, before the module is turned on.
            program.send("join", "set inventory.0 minecraft:cooked_beef*5", "key 34 press", "tick 2");
            BufferedImage beef = program.frame();
            // Moving the selection to slot 1, where nothing was set, must change the drawn area.
            program.send("set selected 1");
            assertTrue(Program.changed(beef, program.frame(), 0, 380, 200, 100) > 100);
            program.quit();
        }
    }

    @Test
    void scoreboardRestylesTheSidebar() throws Exception {
        try (Program program = start("'Scoreboard': {'keybind': 34}")) {
            // The sidebar is built before the key press, so the next frame shows it as the game
            // draws it.
            program.send("join", "sidebar title BED WARS", "sidebar Kills 5", "tick 1");
            BufferedImage vanilla = program.frame();
            // The rectangle x 690 to 854, y 150 to 290 must differ by more than 300 pixels once
            // the module takes over.
            program.send("key 34 press", "tick 2").await("[SidebarAccess] replaces the sidebar \"BED WARS\"");
            assertTrue(Program.changed(vanilla, program.frame(), 690, 150, 164, 140) > 300);
            // The second press must give the game's own sidebar back.
            program.send("key 34 press", "tick 2").await("[SidebarAccess] vanilla sidebar back");
            program.quit();
        }
    }

    @Test
    void scrollableTooltipsScrollALongTooltip() throws Exception {
        StringBuilder box = new StringBuilder("minecraft:shulker_box{");
        // Builds 40 comma-separated entries, e.g. "minecraft:shulker_box{minecraft:stone
        // x0,minecraft:stone x1,..."; the closing brace is added in the set command.
        for (int i = 0; i < 40; i++) box.append(i == 0 ? "" : ",").append("minecraft:stone x").append(i);
        try (Program program = start("'Scrollable Tooltips': {'keybind': 34}")) {
            program.send("join", "set inventory.0 " + box + "}", "key 34 press", "tick 2", "key 18 press",
                    "move 282 186", "tick 1");
            program.await("[ScrollableTooltipAccess] minecraft:shulker_box: 41 lines from line 0 at 153,4 scale 1.0");
            // Scrolls five notches down at the same spot.
            program.send("scroll 282 186 -5", "tick 1");
            // The start line stays 0 while the drawn y moves from 4 to -46: 50 pixels for 5
            // notches, 10 per notch.
            program.await("[ScrollableTooltipAccess] minecraft:shulker_box: 41 lines from line 0 at 153,-46 scale 1.0");
            program.quit();
        }
    }

    @Test
    void screenshotSavesAPngUnderTheGameDirectory() throws Exception {
        // Daily Folders and Toast Instead of Chat are both on, so a dated folder and no chat line
        // are expected.
        try (Program program = start("'Screenshot': {'keybind': 34, 'settings': {'Daily Folders': true,"
                + " 'Toast Instead of Chat': true}}")) {
            program.send("join", "key 34 press", "tick 2", "key 60 press", "tick 2");
            // LocalDate.now() prints as yyyy-MM-dd, the name of the folder the shot is expected
            // in.
            Path shot = eventually("screenshots/" + LocalDate.now(), ".png");
            program.await("[ScreenshotAccess] saved " + shot.getFileName() + " without a chat line");
            // The saved image is 854 wide, the frame width used throughout.
            assertEquals(854, ImageIO.read(shot.toFile()).getWidth());
            // quit returns all output, so the chat text must not appear anywhere in it.
            assertFalse(program.quit().contains("Saved screenshot as"));
        }
    }

    @Test
    void rewindSavesTheLastMomentsOnItsKey() throws Exception {
        try (Program program = start("'Rewind': {'keybind': 34}")) {
            // Forty ticks with the module on pass before the save key is pressed.
            program.send("join", "key 34 press", "tick 40", "key 66 press", "tick 2");
            Path file = eventually("neutron/rewind", ".nrw");
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                // readInt reads the first four bytes big-endian; the file must begin with exactly
                // this value.
                assertEquals(0x4E525731, in.readInt());
            }
            program.quit();
        }
    }
}
