/*
 * One test per job of the start: each starts the program as a user does (the core jar as agent on
 * the stand-in game), drives the game through its console and checks what the program printed,
 * drew and wrote. Menu positions are those of the stand-in's 854x480 window: the search box at
 * (340, 97), the first module tile's switch at (205, 192) (the first row's at (765, 177) when the search
 * also finds settings), "Edit HUD" at (720, 38), "Profiles" at
 * (576, 434).
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobsTest {
    @TempDir
    Path home;

    /**
     * Opens the menu in a world, searches Coordinates and clicks the switch of its row: the search
     * also finds WAILA's "Show Coordinates", so the results are rows.
     */
    private static void toggleInMenu(Program program, String module) throws IOException {
        // Clicks the switch at 765 177, the place of the first row's switch when the search also
        // matches settings.
        toggleInMenu(program, module, "click 765 177");
    }

    /** Opens the menu in a world, searches a module and clicks the switch given. */
    private static void toggleInMenu(Program program, String module, String click) throws IOException {
        // Key 54 opens the menu; the search box is clicked before typing, so the text goes to the
        // search, and one tick passes before the switch is clicked.
        program.send("key 54 press", "tick 2", "click 340 97", "type " + module, "tick 1", click, "tick 1");
    }

    /** Polls for up to 20 s until the value is the expected one, for files written after a quiet window. */
    static void eventually(Object expected, Callable<Object> actual) throws Exception {
        // 400 rounds of 50 ms make the 20 s; the sleep sits in the loop update, so it runs only
        // after a round that did not return.
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            try {
                // An IOException counts as "not written yet" and the loop tries again; any other
                // exception ends the test at once.
                if (expected.equals(actual.call())) return;
            } catch (IOException notYet) {
            }
        }
        // A last call outside the try, so a value still wrong after 20 s fails with both values
        // shown, and a persistent IOException is thrown.
        assertEquals(expected, actual.call());
    }

    @Test
    void startsOn1214AndUnwindsAtExit() throws Exception {
        try (Program program = Program.start(home)) {
            // The module list and the adapter temp files exist before the world is joined.
            assertFalse(Program.files(program.release(), "runtime-modules.json").isEmpty());
            assertFalse(Program.files(program.temp, "neutron-adapter-").isEmpty());
            program.send("join", "tick 5").await("[Neutron] smoke tick release=1.21.4 owner=net.minecraft.client.Minecraft");
            // quit returns the whole output, which is checked for the restore and close lines.
            String output = program.quit();
            assertTrue(output.contains("[Neutron] Detected 1.21.4 (named, vanilla)"), output);
            assertTrue(output.contains("[HookInstaller] restored") && output.contains("[VersionAdapter] closed"), output);
            assertTrue(Files.exists(program.release().resolve("config.json")));
            assertFalse(Program.files(program.release(), "final-modules.json").isEmpty());
            // After exit, config.json and the final module list exist and no adapter temp file is
            // left.
            assertTrue(Program.files(program.temp, "neutron-adapter-").isEmpty());
        }
    }

    @Test
    void startsOn189ThroughLegacyLifecycle() throws Exception {
        try (Program program = Program.launch(Program.CORE, Program.LEGACY, home)) {
            program.await("[LegacyLifecycle] start 1.8.9 (legacy-mcp)");
            String output = program.quit();
            assertTrue(output.contains("[Neutron] Detected 1.8.9 (legacy-mcp, vanilla)"), output);
            // The stop line must come after the start line in the output.
            assertTrue(output.indexOf("[LegacyLifecycle] stop") > output.indexOf("[LegacyLifecycle] start"), output);
            // The legacy start writes neither config.json nor the module list anywhere under the
            // root.
            assertTrue(Program.files(program.root, "config.json").isEmpty());
            assertTrue(Program.files(program.root, "runtime-modules.json").isEmpty());
        }
    }

    @Test
    void refusesAnUnsupportedReleaseAndATamperedCore() throws Exception {
        Path game = home.resolve("game.jar");
        Files.copy(Program.GAME, game);
        // The copied jar in home gets a "lib" link to the original jar's lib directory, so it has
        // the same lib beside it.
        Files.createSymbolicLink(home.resolve("lib"), Program.GAME.resolveSibling("lib"));
        // Rewrites version.json to id 1.99, which the start must refuse as unsupported.
        replace(game, "version.json", "{\"id\":\"1.99\",\"stable\":true}");
        try (Program program = Program.launch(Program.CORE, game, home.resolve("a"))) {
            program.await("[Neutron] Start failed: java.lang.IllegalArgumentException: Unsupported release 1.99");
        }
        Path core = home.resolve("core.jar");
        Files.copy(Program.CORE, core);
        String index = read(core, "META-INF/neutron/adapters/index.json");
        // Every sha256 value in the adapter index is overwritten, and the launch must then report
        // a SHA-256 mismatch for standin.jar.
        replace(core, "META-INF/neutron/adapters/index.json", index.replaceAll("\"sha256\":\"[0-9a-f]{64}\"",
                "\"sha256\":\"" + "0".repeat(64) + "\""));
        try (Program program = Program.launch(core, Program.LEGACY, home.resolve("b"))) {
            program.await("SHA-256 mismatch for META-INF/neutron/adapters/standin.jar");
            // The legacy lifecycle must never start after the mismatch.
            assertFalse(program.quit().contains("[LegacyLifecycle] start"));
        }
    }

    @Test
    void keepsPreferencesAcrossRestartsAndKeepsACorruptCopy() throws Exception {
        try (Program program = Program.start(home)) {
            program.send("join");
            toggleInMenu(program, "Coordinates");
            program.send("key 1 press", "tick 2").await("[ScreenFactory] close CLICK_GUI");
            // Waits for the preference file to hold enabled true before quitting, so the second
            // start can read it back.
            eventually(true, () -> program.preferences("Coordinates").get("enabled"));
            program.quit();
        }
        try (Program program = Program.start(home)) {
            assertEquals(true, program.published("runtime-modules.json").get("Coordinates").get("enabled"));
            program.quit();
        }
        Path config = home.resolve(".config/neutron/standalone/1.21.4/config.json");
        // Overwrites config.json with truncated JSON; the start must fail and keep the bad text
        // unchanged in a file named config.json.corrupt-*.
        Files.writeString(config, "{\"modules\": {");
        try (Program program = Program.launch(Program.CORE, Program.GAME, home)) {
            program.await("[Neutron] Start failed");
            assertEquals("{\"modules\": {", Files.readString(Program.files(config.getParent(), "config.json.corrupt-").get(0)));
        }
    }

    @Test
    void menuTogglesModulesWhoseHudDrawsAndWhoseKeybindWorks() throws Exception {
        Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        Files.writeString(home.resolve(".config/neutron/standalone/1.21.4/config.json"),
                "{\"modules\": {\"Coordinates\": {\"keybind\": 34}}}");
        try (Program program = Program.start(home)) {
            program.send("join", "tick 2");
            BufferedImage world = program.frame();
            toggleInMenu(program, "Coordinates");
            // Pixel 60 30 must change in the menu frame once the switch is clicked.
            assertNotEquals(world.getRGB(60, 30), program.frame().getRGB(60, 30));
            program.send("key 1 press", "tick 2").await("[ScreenFactory] close CLICK_GUI");
            eventually(true, () -> program.preferences("Coordinates").get("enabled"));
            BufferedImage hud = program.frame();
            // The HUD is looked for in the region at x 0, y 180, 200 wide and 80 high; more than
            // 100 changed pixels means it draws.
            assertTrue(Program.changed(world, hud, 0, 180, 200, 80) > 100);
            // Key 34 is the keybind written into config.json before the start, so the press turns
            // the module off and the region matches the world again.
            program.send("key 34 press", "tick 2");
            assertEquals(0, Program.changed(world, program.frame(), 0, 180, 200, 80));
            eventually(false, () -> program.preferences("Coordinates").get("enabled"));
            program.quit();
        }
    }

    @Test
    void hudEditorSavesTheDraggedOffset() throws Exception {
        try (Program program = Program.start(home)) {
            program.send("join");
            toggleInMenu(program, "Coordinates");
            // Opens Edit HUD, drags the element from 90 220 to 300 320 with button 0, and closes
            // with key 1.
            program.send("click 720 38", "tick 2", "click 90 220 0 down", "tick 1", "move 300 320", "tick 2",
                    "click 300 320 0 up", "tick 1", "key 1 press", "tick 2");
            program.frame();
            Map<?, ?> settings = (Map<?, ?>) program.preferences("Coordinates").get("settings");
            // The saved offsets are checked within 8 either way: about -121 for X and 84 for Y.
            assertEquals(-121.0, ((Number) settings.get("Offset X")).doubleValue(), 8);
            assertEquals(84.0, ((Number) settings.get("Offset Y")).doubleValue(), 8);
            program.quit();
        }
    }

    @Test
    void namedProfilesSaveAndApply() throws Exception {
        // The Profiles page lists the saved profiles on a worker thread: each visit waits for it before clicking.
        try (Program program = Program.start(home)) {
            program.send("join");
            toggleInMenu(program, "Coordinates");
            // Opens Profiles, waits a second, clicks 208 85, types Duel and confirms with key 28,
            // then clicks 90 38 and the row switch at 765 177.
            program.send("click 576 434", "sleep 1000", "tick 2", "click 208 85", "tick 1", "type Duel", "key 28 press", "tick 5",
                    "click 90 38", "tick 1", "click 765 177", "tick 2");
            program.frame();
            Path profile = program.root.resolve("named-profiles/1.21.4/Duel.json");
            // The Duel profile must hold Coordinates as enabled, while the live preference reads
            // false after the later switch.
            eventually(true, () -> ((Map<?, ?>) ((Map<?, ?>) Program.json(profile).get("modules")).get("Coordinates"))
                    .get("enabled"));
            eventually(false, () -> program.preferences("Coordinates").get("enabled"));
            // Opening Profiles again and clicking 426 123 must bring Coordinates back to enabled.
            program.send("click 576 434", "sleep 1000", "tick 2", "click 426 123", "tick 5");
            eventually(true, () -> program.preferences("Coordinates").get("enabled"));
            program.send("key 1 press", "tick 2");
            program.quit();
        }
    }

    @Test
    void hudPackagesAppearAndGo() throws Exception {
        try (Program program = Program.start(home)) {
            program.send("join", "tick 2");
            BufferedImage world = program.frame();
            Path jar = program.root.resolve("modules/acme.pos.jar");
            // Writes a jar into the running program's modules folder with only a HUD properties
            // entry giving api, id and a text with x, y and z fields.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(jar))) {
                zip.putNextEntry(new ZipEntry("META-INF/neutron-hud.properties"));
                zip.write("api=1\nid=acme.pos\ntext=Pos {x} {y} {z}\n".getBytes());
            }
            // Sleeps 1.5 s so the new package can be picked up before the menu searches for it.
            program.send("sleep 1500");
            // Settings do not match this search, so the results are tiles and the first tile's
            // switch at 205 192 is clicked.
            toggleInMenu(program, "acme.pos", "click 205 192");
            program.send("key 1 press", "tick 2");
            assertTrue(Program.changed(world, program.frame(), 0, 230, 200, 50) > 100);
            eventually(true, () -> program.preferences("acme.pos").get("enabled"));
            Files.delete(jar);
            // After the jar is deleted and 1.5 s pass, the region at y 230 must match the world
            // frame again.
            program.send("sleep 1500", "tick 2");
            assertEquals(0, Program.changed(world, program.frame(), 0, 230, 200, 50));
            program.quit();
        }
    }

    @Test
    void officialPackagesLeaveOnlyTheirModules() throws Exception {
        Path official = Files.createDirectories(home.resolve(".config/neutron/modules/official"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(official.resolve("neutron.coordinates.jar")))) {
            zip.putNextEntry(new ZipEntry("META-INF/neutron-official.properties"));
            zip.write("api=1\nname=Coordinates\nid=neutron.coordinates\n".getBytes());
        }
        try (Program program = Program.start(home)) {
            Map<String, Map<String, Object>> modules = program.published("runtime-modules.json");
            assertEquals(true, modules.get("Coordinates").get("available"));
            // Exactly one module, Coordinates, may be available when the official folder holds
            // only its package.
            assertEquals(1, modules.values().stream().filter(row -> Boolean.TRUE.equals(row.get("available"))).count());
            program.quit();
        }
    }

    private static FileSystem zip(Path jar) throws IOException {
        // Opens the jar as a zip file system; changes made through it reach the jar file when it
        // is closed.
        return FileSystems.newFileSystem(URI.create("jar:" + jar.toUri()), Map.of());
    }

    private static String read(Path jar, String entry) throws IOException {
        try (FileSystem files = zip(jar)) {
            return Files.readString(files.getPath(entry));
        }
    }

    private static void replace(Path jar, String entry, String content) throws IOException {
        try (FileSystem files = zip(jar)) {
            // The content is written to a temp file and copied over the entry; the temp file is
            // deleted before the file system closes, which writes the jar.
            Path temp = Files.createTempFile("entry", null);
            Files.writeString(temp, content);
            Files.copy(temp, files.getPath(entry), StandardCopyOption.REPLACE_EXISTING);
            Files.delete(temp);
        }
    }
}
