/*
 * One test per G-M (2) and post-effect module, registered by G2m2Modules and PostModules.
 * Each starts the program as a user does, with the module bound to J (36) and its settings in the
 * stored preferences, checks that the module is published as available with its catalog settings,
 * joins a world (mc.hypixel.net for the Hypixel modules), presses J to turn it on, drives the
 * stand-in game through its console and checks what the module asked the game to do: port lines,
 * state and frames.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.multiplayer.ClientLevel;

class G2m2JobsTest {
    @TempDir
    Path home;

    /**
     * Starts with the module bound to J and these stored settings (Program.start), checks that its
     * published row holds the settings named, joins the address (or stays in the singleplayer world
     * when null) and presses J.
     */
    private Program start(String module, String settings, List<String> names, String address, String... options)
            throws Exception {
        Program program = Program.start(home, module, settings, options);
        List<?> row = (List<?>) program.published("runtime-modules.json").get(module).get("settings");
        // The check is a subset test: extra catalog settings still pass, and an empty names list
        // passes whatever the row holds. The row itself is the failure message, so a missing name
        // shows what was published instead.
        assertTrue(row.stream().map(setting -> ((Map<?, ?>) setting).get("name")).toList().containsAll(names),
                String.valueOf(row));
        // With a null address no join is sent, so the test keeps whichever world Program.start
        // left the player in.
        if (address != null) program.send("join " + address, "tick 2");
        // The two ticks after pressing J let the toggle take effect before the caller sends or
        // awaits anything. Returning the program lets each test chain more sends and awaits.
        return program.send("key 36 press", "tick 2");
    }

    @Test
    void hypixelBedwarsCountsKillsFinalKillsAndBedsInTheTabList() throws Exception {
        try (Program program = start("Hypixel Bedwars", "", List.of(), "mc.hypixel.net")) {
            // The chat holds one final kill by Alex, one bed broken by Alex and a player's own
            // message that only mimics a kill line. The expected K0 shows that the mimic is not
            // counted as a kill and that the final kill is counted under F, not K.
            program.send("sidebar title BED WARS", "tab Alex", "tab Steve", "chat Steve was killed by Alex. FINAL KILL!",
                    "chat BED DESTRUCTION > Red Bed was destroyed by Alex!", "chat <Steve> I was killed by Alex.",
                    "tick 2", "key 15 down", "tick 2");
            // The trailing newline pins Steve's tab line to his bare name, so a player who scored
            // nothing gets no stats suffix at all.
            program.await("[HypixelTabStats] tab Alex \u00a77[K0 | F1 | B1]").await("[HypixelTabStats] tab Steve\n");
        }
    }

    @Test
    void hypixelModHidesLobbyJoinsAndSaysGgWhenAGameEnds() throws Exception {
        try (Program program = start("Hypixel Mod", "\"Auto GG\": true", List.of("Hide Lobby Joins", "Auto GG",
                "Auto GG Message"), "mc.hypixel.net")) {
            // The lobby join line must be hidden, and the "1st Killer" line counts as a game end
            // that triggers the /ac gg command, because Auto GG is stored as true.
            program.send("chat [MVP+] Steve joined the lobby!", "chat 1st Killer - Steve - 5", "tick 2");
            program.await("[HypixelAnnouncements] hid: [MVP+] Steve joined the lobby!")
                    .await("[HypixelAnnouncements] command /ac gg");
            // quit returns the whole output, which is checked to show that the end-of-game line
            // itself was not hidden.
            assertFalse(program.quit().contains("hid: 1st Killer"));
        }
    }

    @Test
    void hypixelStatsShowsLevelAndBedWarsStarsFromTheStatsService() throws Exception {
        Path players = home.resolve("players.txt");
        Files.writeString(players, ClientLevel.profileId("Alex") + " Alex 30000 12\n");
        try (Service server = new Service("HypixelStatsServer", players.toString(), "key-1");
                Program program = start("Hypixel Stats", "\"API Key\": \"key-1\"", List.of("API Key"), "mc.hypixel.net",
                        "-Dstandin.hypixel.api=" + server.address())) {
            program.send("tab Alex", "key 15 down", "tick 10");
            program.await("[HypixelTabStats] GET " + server.address() + "/player?uuid=" + ClientLevel.profileId("Alex")
                    + " 200").await("[HypixelTabStats] tab Alex \u00a77[L3 | BW12]");
        }
    }

    @Test
    void inventoryAppliesItsPresentation() throws Exception {
        try (Program program = start("Inventory", "\"Item Tooltip Scale\": 1.5", List.of("Dark Background",
                "Center With Potion Effects", "Item Tooltip Scale"), null)) {
            // All three stored or default presentation values are reported as soon as the module
            // is on, before any screen opens.
            program.await("[InventoryPresentation] dark background true, centred with potion effects true, tooltip scale 1.5");
            program.send("set inventory.0 minecraft:stone", "key 18 press", "move 282 186", "tick 2");
            BufferedImage scaled = program.frame();
            // With the module turned off again, the same screen is reopened with the same item
            // under the same pointer spot, so any difference from the scaled frame comes from the
            // presentation.
            program.send("key 1 press", "key 36 press", "tick 2").await("[InventoryPresentation] clear");
            program.send("key 18 press", "move 282 186", "tick 2");
            assertTrue(Program.changed(scaled, program.frame(), 0, 0, 854, 480) > 100);
        }
    }

    @Test
    void itemTrackerPopsUpGainedAndLostItems() throws Exception {
        try (Program program = start("Item Tracker", "", List.of("Duration (s)", "Max Rows"), null)) {
            BufferedImage before = program.frame();
            // Going from three bread to two is a loss of one, which should draw a popup in the
            // strip at the left edge.
            program.send("set inventory.0 minecraft:bread*3", "tick 2", "set inventory.0 minecraft:bread*2", "tick 2");
            assertTrue(Program.changed(before, program.frame(), 0, 200, 200, 80) > 100);
            program.send("sleep 3500", "tick 1");
            // After three and a half seconds the strip must match the starting frame exactly, so
            // the popup must have expired within that time under this test's settings.
            assertEquals(0, Program.changed(before, program.frame(), 0, 200, 200, 80));
        }
    }

    @Test
    void markersPlacesAMarkerAtTheLookedAtSpotAndShowsIt() throws Exception {
        try (Program program = start("Markers", "\"Chat Notify\": true", List.of("Place Marker", "Marker Type"), null)) {
            // Pitch 30 tilts the view downward, and the expected marker sits 3 m ahead at 0 64 3.
            // With Chat Notify on, the placement also rings and posts a chat message.
            program.send("set pitch 30", "key 34 press", "tick 2");
            program.await("[WorldMarkers] ding 0.5").await("[WorldMarkers] message Normal marker placed.")
                    .await("[WorldMarkers] Normal 3 m at 0 64 3");
            // Clicking the screen centre with the extra button argument removes the marker, and
            // the gone line names the same marker.
            program.send("click 427 240 2", "tick 2").await("[WorldMarkers] gone Normal 3 m at 0 64 3");
        }
    }

    @Test
    void minimapDrawsTheTerrainAroundThePlayerWithWaypoints() throws Exception {
        try (Program program = start("Minimap", "", List.of("Zoom", "Rotate With Player", "Show Waypoints"), null)) {
            // Places a water patch beside the player and adds a waypoint through the menu clicks.
            // The player then moves to z -20, and sixty ticks are given for the minimap to redraw.
            // The awaited label shows the waypoint 20 m away at its saved place.
            program.send("block 8 63 -6 16 63 6 minecraft:water", "key 54 press", "tick 2", "click 340 97",
                    "type Waypoints", "tick 1", "click 765 283", "tick 1", "key 1 press", "tick 2", "key 48 press", "tick 2",
                    "set z -20", "tick 60").await("[WaypointAccess] labels [Waypoint 1 (20 m) at 0 65 0]");
            BufferedImage map = program.frame();
            // Grass and water (map colours 0x7FB238 and 0x4040FF) shaded flat at y 63 (237 / 275 of each
            // channel), and the waypoint's dot and number.
            Map<Integer, Integer> colors = new HashMap<>();
            // Counts every colour in the 128x128 square at the top right of the 854x480 frame,
            // where the map is expected to be drawn.
            for (int x = 716; x < 844; x++) {
                for (int y = 10; y < 138; y++) colors.merge(map.getRGB(x, y), 1, Integer::sum);
            }
            // The thresholds require mostly grass, a visible amount of water and at least sixteen
            // pixels of the waypoint's colour.
            assertTrue(colors.getOrDefault(0xFF6D9930, 0) > 10_000, colors.toString());
            assertTrue(colors.getOrDefault(0xFF3737DB, 0) > 100, colors.toString());
            assertTrue(colors.getOrDefault(0xFF55FFFF, 0) >= 16, colors.toString());
        }
    }

    @Test
    void motionBlurBlendsThePreviousFrameIntoTheWorld() throws Exception {
        try (Program program = start("Motion Blur", "\"Strength\": 10", List.of("Strength"), null)) {
            program.await("[WorldFrameHistory] blend on");
            // At strength 10 a frame keeps 0.9 of the last one per 60th of a second, so the day sky
            // still shows through the night sky (0x0B1026) for a few frames.
            program.send("set dayTime 14000");
            // Read right after the sky turns to night, so a blended frame still differs from the
            // plain night colour.
            assertNotEquals(0xFF0B1026, program.frame().getRGB(400, 50));
            program.send("key 36 press", "tick 2").await("[WorldFrameHistory] blend off");
            // With blending off, the same pixel must be exactly the night sky.
            assertEquals(0xFF0B1026, program.frame().getRGB(400, 50));
        }
    }

    @Test
    void menuBlurBlursTheWorldBehindTheMenuAndThePauseScreen() throws Exception {
        try (Program program = start("Menu Blur", "", List.of("Blur ClickGUI", "Strength", "Fade Time (ms)"), null)) {
            // The sleep lets the fade time pass so the full blur strength is reported.
            program.send("key 54 press", "sleep 400", "tick 2").await("[WorldPostEffects] blur 8.00");
            BufferedImage menu = program.frame();
            // Two pixels ten rows apart in the same column are expected to differ, showing that
            // the world behind the menu is not flat.
            assertNotEquals(menu.getRGB(20, 236), menu.getRGB(20, 226));
            program.send("key 1 press", "tick 2", "key 1 press", "sleep 400", "tick 2");
            String output = program.quit();
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the
            // exact number of blur lines. Exactly two are expected over the whole run.
            assertEquals(2, output.split("\\[WorldPostEffects\\] blur 8.00", -1).length - 1, output);
        }
    }

    @Test
    void colorSaturationRecoloursTheWorld() throws Exception {
        try (Program program = start("Color Saturation", "\"Saturation\": 10", List.of("Saturation", "Hue",
                "Contrast", "Brightness", "Grayscale"), null)) {
            // Stored Saturation 10 is reported as factor 2.00. Turning the module off brings it
            // back to 1.00, and the sampled pixel must then match its unaltered colour exactly.
            program.await("[WorldPostEffects] color saturation 2.00 matrix none");
            assertNotEquals(0xFF5C8A3A, program.frame().getRGB(400, 300));
            program.send("key 36 press", "tick 2").await("[WorldPostEffects] color saturation 1.00 matrix none");
            assertEquals(0xFF5C8A3A, program.frame().getRGB(400, 300));
        }
    }

    @Test
    void damageTintTintsTheEdgesOnDamage() throws Exception {
        try (Program program = start("Damage Tint", "\"Pulse\": false", List.of("Color", "Health Threshold (%)",
                "Max Opacity (%)", "Pulse"), null)) {
            // At full health the overlay starts at opacity 0.00 and is inactive.
            program.await("[WorldPostEffects] overlay ffff0000 0.00 false");
            program.send("damage 16", "tick 2").await("[WorldPostEffects] overlay ffff0000 0.36 true");
            BufferedImage hurt = program.frame();
            // The tint reaches only the edges: the centre pixel keeps its plain colour while a
            // pixel near the bottom-left corner changes.
            assertEquals(0xFF5C8A3A, hurt.getRGB(427, 300));
            assertNotEquals(0xFF5C8A3A, hurt.getRGB(5, 475));
        }
    }
}
