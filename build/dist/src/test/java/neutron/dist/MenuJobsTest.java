/*
 * One test per job of the menu: each starts the program as a user does, opens the menu
 * with Right Shift in a world, works its pages through the console's mouse and keys in the
 * stand-in's 854x480 window and checks the saved preferences, the printed lines and the frames.
 * Positions: the search box at (340, 97), the first card's star and switch at (168, 192) and
 * (205, 192), the filter button at (722, 97) with its list 24 apart from "All categories" at
 * (722, 134), the Interface link at (115, 434). The profiles page's job is
 * JobsTest.namedProfilesSaveAndApply.
 */
package neutron.dist;

import static neutron.dist.JobsTest.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuJobsTest {
    @TempDir
    Path home;

    /** Starts with these stored module preferences, joins a world and opens the menu. */
    private Program open(String modules) throws Exception {
        return Program.startWith(home, modules).send("key 54 press", "tick 2");
    }

    /** A JSON object, or an empty one before the file holds it. */
    private static Map<?, ?> map(Object value) {
        return value instanceof Map<?, ?> map ? map : Map.of();
    }

    private static Map<?, ?> gui(Program program) throws Exception {
        return map(Program.json(program.release().resolve("config.json")).get("gui"));
    }

    private static Object style(Program program, String name) throws Exception {
        return map(gui(program).get("style")).get(name);
    }

    private static Object setting(Program program, String module, String name) throws Exception {
        Map<?, ?> modules = map(Program.json(program.release().resolve("config.json")).get("modules"));
        return map(map(modules.get(module)).get("settings")).get(name);
    }

    @Test
    void gridSearchFiltersAndFavouritesNarrowTheListAndAreRemembered() throws Exception {
        try (Program program = open("")) {
            // "Search module settings" is on: the setting's row opens Stopwatch there; Space switches it.
            program.send("click 340 97", "type hide when stopped", "tick 1", "click 427 177", "tick 2",
                    "key 57 press", "key 1 press", "tick 2");
            eventually(true, () -> setting(program, "Stopwatch", "Hide When Stopped"));
            eventually("hide when stopped", () -> gui(program).get("search"));
            // With it off (Interface page), the name search leaves Kill Sounds first (starred),
            // Movement leaves Toggle Sprint first and the favourites Kill Sounds (switched on).
            program.send("key 54 press", "tick 2", "click 115 434", "tick 2", "scroll 400 300 -60", "tick 1",
                    "click 695 263", "tick 1", "key 1 press", "tick 1", "click 340 97", "key 29 down", "key 30 press",
                    "key 29 up", "type kill", "tick 1", "click 168 192", "tick 1", "click 340 97", "key 29 down",
                    "key 30 press", "key 29 up", "key 14 press", "key 1 press", "tick 1", "click 722 97", "tick 1",
                    "click 722 182", "tick 1", "click 205 192", "tick 1", "click 722 97", "tick 1", "click 722 134",
                    "tick 1", "click 722 97", "tick 1", "click 722 350", "tick 1", "click 205 192", "tick 1",
                    "click 722 97", "tick 1", "click 722 182", "tick 1", "key 54 press", "tick 2");
            eventually("MOVEMENT FAVORITES", () -> gui(program).get("category") + " " + gui(program).get("moduleFilter"));
            assertEquals(List.of("Kill Sounds"), gui(program).get("favoriteModules"));
            assertEquals(false, gui(program).get("includeSettingsInSearch"));
            assertEquals(true, program.preferences("Toggle Sprint").get("enabled"));
            assertEquals(true, program.preferences("Kill Sounds").get("enabled"));
            program.quit();
        }
    }

    @Test
    void moduleSettingsChangeTheLiveModuleAndTheSavedValues() throws Exception {
        try (Program program = open("\"Stopwatch\": {\"enabled\": true}")) {
            program.send("key 54 press", "tick 2", "set clipboard Lap");
            BufferedImage before = program.frame();
            program.send("key 54 press", "tick 2", "click 340 97", "type Stopwatch", "tick 1", "click 103 192",
                    "tick 2", "scroll 500 300 -3", "tick 1",
                    // Text Scale (0.5 to 2, step 0.05) dragged past its end, then clicked.
                    "click 400 285 0 down", "move 900 285", "tick 1", "click 900 285 0 up", "tick 1");
            eventually(2.0, () -> setting(program, "Stopwatch", "Text Scale"));
            program.send("click 500 285", "tick 1", "click 707 339", "tick 1", "click 686 204", "tick 1",
                    "click 472 324", "tick 1",
                    // Label: typed, Backspace, caret left, typed, Home, pasted, Enter.
                    "click 100 170", "tick 2", "click 472 183", "tick 1", "type Tiem", "key 14 press",
                    "key 203 press", "type m", "key 199 press", "key 29 down", "key 47 press", "key 29 up",
                    "key 28 press", "tick 1",
                    // Color: hue strip, then saturation.
                    "click 100 198", "tick 2", "click 390 338", "tick 1", "click 600 376", "tick 1",
                    // Start/Stop Key takes B (48); Escape clears Reset Key (and closes the menu).
                    "click 100 226", "tick 2", "click 686 314", "tick 1", "key 48 press", "tick 1",
                    "click 686 370", "tick 1", "key 1 press", "tick 2").await("[ScreenFactory] close CLICK_GUI");
            eventually(0.0, () -> setting(program, "Stopwatch", "Reset Key"));
            Map<?, ?> settings = (Map<?, ?>) program.preferences("Stopwatch").get("settings");
            assertEquals(1.35, settings.get("Text Scale"));
            assertEquals(false, settings.get("Text Shadow"));
            assertEquals("Monospace", settings.get("Font"));
            assertEquals("LapTime", settings.get("Label"));
            assertNotEquals(-1.0, settings.get("Color"));
            assertEquals(48.0, settings.get("Start/Stop Key"));
            BufferedImage edited = program.frame();
            assertTrue(Program.changed(before, edited, 20, 120, 160, 40) > 300);
            program.send("key 48 press", "tick 10");
            assertTrue(Program.changed(edited, program.frame(), 20, 120, 160, 40) > 0);
            program.quit();
        }
    }

    @Test
    void interfacePageSetsPresetAccentScaleAndWindowStyle() throws Exception {
        try (Program program = open("")) {
            program.send("click 115 434", "tick 2", "click 676 229", "tick 2");
            eventually("Classic", () -> style(program, "preset"));
            BufferedImage classic = program.frame();
            program.send("click 598 229", "tick 2");
            eventually("Modern", () -> style(program, "preset"));
            assertTrue(Program.changed(classic, program.frame(), 10, 100, 27, 300) > 4000);
            // Auto scale off, Blur ClickGUI on (it turns Menu Blur on), accent hue, radii, window colour.
            program.send("click 676 229", "tick 2", "click 695 343", "tick 1", "click 695 399", "tick 1")
                    .await("[WorldPostEffects] blur 8.00");
            program.send("scroll 400 300 -6", "tick 1", "click 300 228", "tick 1", "click 706 388", "tick 1",
                    "scroll 400 300 -3", "tick 1", "click 148 342", "tick 1", "scroll 400 300 -9", "tick 1",
                    "click 706 312", "tick 1", "click 400 344", "tick 1", "scroll 400 300 12", "tick 1");
            eventually(24.0, () -> style(program, "Window radius"));
            BufferedImage full = program.frame();
            program.send("click 217 308", "tick 2");
            eventually(0.75, () -> style(program, "Menu scale"));
            assertTrue(Program.changed(full, program.frame(), 20, 200, 40, 40) > 1000);
            assertEquals("Custom", style(program, "preset"));
            assertEquals("Classic", style(program, "base"));
            assertEquals(false, style(program, "Auto scale"));
            assertEquals(0.0, style(program, "Tile radius"));
            assertNotEquals(-15724528.0, style(program, "Window color"));
            assertNotEquals(null, setting(program, "HUD", "Accent"));
            assertEquals(true, setting(program, "Menu Blur", "Blur ClickGUI"));
            program.quit();
        }
    }

    @Test
    void videoPageSettingsReachTheModulesThatOwnThem() throws Exception {
        try (Program program = open("")) {
            // Details: Fog's switch turns it on; its row opens its settings (Video settings / Details).
            program.send("click 240 434", "tick 2", "click 311 85", "tick 1", "click 746 200", "tick 2")
                    .await("[FogControl] policy set");
            program.send("click 400 200", "tick 2", "click 707 161", "tick 2")
                    .await("[FogControl] DISTANCE fog 172.8-192.0 -> Infinity-Infinity");
            eventually(true, () -> setting(program, "Fog", "Remove Distance Fog"));
            assertEquals(true, program.preferences("Fog").get("enabled"));
            program.quit();
        }
    }

    @Test
    void developerSettingsSaveNowAndListRecentErrors() throws Exception {
        // A file where the cape folder belongs: the start records an error.
        Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4"));
        Files.writeString(home.resolve(".config/neutron/standalone/1.21.4/custom-capes"), "");
        try (Program program = open("")) {
            program.send("click 115 434", "tick 2", "scroll 400 300 -60", "tick 1");
            BufferedImage panel = program.frame();
            Files.delete(program.release().resolve("config.json"));
            program.send("click 282 418", "tick 2").await("[Neutron] [config] Save settings now completed");
            assertTrue(Files.exists(program.release().resolve("config.json")));
            assertTrue(Program.changed(panel, program.frame(), 140, 395, 200, 22) > 100);
            program.send("click 571 397", "tick 2")
                    .await("[Neutron] [config] Local cape directory unavailable (FileAlreadyExistsException)");
            program.quit();
        }
    }

    @Test
    void windowMovesAndResizesByItsGripAndIsRemembered() throws Exception {
        try (Program program = open("")) {
            program.send("click 812 465 0 down", "tick 1", "move 700 400", "tick 2", "click 700 400 0 up", "tick 1",
                    "click 400 40 0 down", "tick 1", "move 500 100", "tick 2", "click 500 100 0 up", "tick 1");
            eventually(668.0, () -> gui(program).get("width"));
            eventually(137.0, () -> gui(program).get("x"));
            assertEquals(395.0, gui(program).get("height"));
            assertEquals(70.0, gui(program).get("y"));
            BufferedImage moved = program.frame();
            program.quit();
            try (Program again = Program.start(home).send("join", "tick 2", "key 54 press", "tick 2")) {
                assertEquals(0, Program.changed(moved, again.frame(), 0, 0, 854, 480));
                again.quit();
            }
        }
    }

    @Test
    void closingWithEscapeOrTheMenuKeySaves() throws Exception {
        try (Program program = open("")) {
            program.send("click 340 97", "type coord", "key 1 press", "key 1 press", "tick 2");
            eventually("coord", () -> gui(program).get("search"));
            program.send("key 54 press", "tick 2", "click 340 97", "type s", "key 1 press", "key 54 press", "tick 2");
            eventually("coords", () -> gui(program).get("search"));
            program.quit();
        }
    }
}
