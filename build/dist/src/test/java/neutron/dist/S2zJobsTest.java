/*
 * One test per job of the S-Z features: each starts the program as a user does, turns the
 * module on with its keybind (J, 36, written to the preferences with the settings the job uses),
 * drives the stand-in game through its console and checks what the game was asked to do: the lines
 * the stand-in ports print, the state, the frames and the files written.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a Program with one module and a JSON fragment of that module's settings,
 * switches the module on with toggle, then sends console commands and checks the result. The
 * checks are the lines the game prints (matched with await, so their order matters), the state
 * dump, sky colour at one pixel, pixel changes in fixed areas of the frame, and files under home.
 * The tests for Time Changer, View Angles and Weather Changer take a reading before toggle so the
 * change can be seen; the others toggle right after start.
 */
class S2zJobsTest {
    /**
     * These are the colours expected at pixel (10, 10) for a day sky, a night sky and a rainy sky.
     */
    private static final int DAY_SKY = 0x78A7FF, NIGHT_SKY = 0x0B1026, OVERCAST_SKY = 0x6B7580;

    @TempDir
    Path home;

    /** Presses the module's keybind. */
    private static Program toggle(Program program) throws Exception {
        // Returning the program lets a call be chained, as in toggle(Program.start(...)).
        return program.send("key 36 press", "tick 2");
    }

    private static int sky(BufferedImage frame) {
        // The mask drops the alpha byte so the value can be compared with the 24-bit sky
        // constants.
        return frame.getRGB(10, 10) & 0xFFFFFF;
    }

    @Test
    void heightLimitShowsThePlaneNearTheBuildLimit() throws Exception {
        try (Program program = toggle(Program.start(home, "Height Limit", ""))) {
            // Pitch -50 points the view upward, so a plane at the build limit would show in the
            // top 240 rows of the frame.
            program.send("set pitch -50", "tick 2");
            BufferedImage low = program.frame();
            // At y 315 the player is 5 below the plane at 320.0; back at y 100 the plane must be
            // cleared.
            program.send("set y 315", "tick 2").await("[HeightPlane] plane at 0.5 320.0 0.5 size 9x9");
            assertTrue(Program.changed(low, program.frame(), 0, 0, 854, 240) > 1000);
            program.send("set y 100", "tick 2").await("[HeightPlane] clear");
            program.quit();
        }
    }

    @Test
    void shinyPotsGlintsPotions() throws Exception {
        try (Program program = toggle(Program.start(home, "Shiny Pots", ""))) {
            program.send("set inventory.0 minecraft:potion", "tick 2").await("[PotionFoilAccess] minecraft:potion glint true");
            program.quit();
        }
    }

    @Test
    void skyblockHidesItsNoticesFromChat() throws Exception {
        try (Program program = toggle(Program.start(home, "Skyblock", ""))) {
            program.send("chat Hello there", "chat \u00a7aThis ability is on cooldown for 3s.", "chat +5 Kill Combo", "state")
                    .await("[DisplayChatFilter] hid: \u00a7aThis ability is on cooldown for 3s.").await("chat=[Hello there, +5 Kill Combo]");
            assertFalse(program.quit().contains("hid: Hello there"));
        }
    }

    @Test
    void snaplookSnapsTheViewWhileItsKeyIsHeld() throws Exception {
        try (Program program = toggle(Program.start(home, "Snaplook", ""))) {
            // The zombie is placed so that turning to the front view changes more than 1000 pixels
            // of the frame.
            BufferedImage first = program.send("entity z1 zombie 0 64 3").frame();
            // The front view lasts only while key 47 is held; releasing it must switch back to
            // first person.
            program.send("key 47 down", "tick 2").await("[FrontViewAccess] camera first -> front");
            assertTrue(Program.changed(first, program.frame(), 0, 0, 854, 480) > 1000);
            program.send("key 47 up", "tick 2").await("[FrontViewAccess] camera front -> first");
            program.quit();
        }
    }

    @Test
    void soundChangerScalesChosenSounds() throws Exception {
        try (Program program = toggle(Program.start(home, "Sound Changer", "\"Explosions Volume\": 0.5"))) {
            // Only explosion sounds are scaled, so the explosion plays at 0.5 while the arrow
            // stays at 1.0.
            program.send("sound minecraft:entity.generic.explode", "sound minecraft:entity.arrow.shoot")
                    .await("[SoundVolumeAccess] volumes {minecraft:entity.generic.explode=0.5}")
                    .await("[Game] sound minecraft:entity.generic.explode at 0.0 64.0 0.0 volume 0.5")
                    .await("[Game] sound minecraft:entity.arrow.shoot at 0.0 64.0 0.0 volume 1.0");
            program.quit();
        }
    }

    @Test
    void stopwatchStartsAndStopsOnItsKey() throws Exception {
        try (Program program = toggle(Program.start(home, "Stopwatch", ""))) {
            BufferedImage zero = program.send("key 37 press", "tick 1").frame();
            program.send("sleep 300");
            // A running stopwatch must redraw its 150 by 35 area at (20, 120) within 300 ms; once
            // stopped it must not change at all.
            assertTrue(Program.changed(zero, program.frame(), 20, 120, 150, 35) > 0);
            BufferedImage stopped = program.send("key 37 press", "tick 1").frame();
            program.send("sleep 300");
            assertEquals(0, Program.changed(stopped, program.frame(), 20, 120, 150, 35));
            program.quit();
        }
    }

    @Test
    void tabRestylesTheTabListWithPings() throws Exception {
        try (Program program = toggle(Program.start(home, "Tab", "\"Scale\": 1.2"))) {
            // Holding key 15 shows the tab list, which must carry the ping of 42 and the scale of
            // 1.2.
            program.send("tab Steve", "set ping 42", "key 15 down", "tick 2").await("[TabStyleAccess] tab Steve 42 ms x1.2");
            program.quit();
        }
    }

    @Test
    void teamViewMarksTeammates() throws Exception {
        try (Program program = toggle(Program.start(home, "Team View", "\"Show Name\": true"))) {
            // Only Steve is in the team, so only he gets a name label, two blocks above his y of
            // 64; no Alex label may ever be printed.
            program.send("entity s1 player 3 64 5 20 Steve", "entity a1 player -3 64 6 20 Alex", "team Steve", "tick 2")
                    .await(" Steve\" at 3 66 5");
            assertFalse(program.quit().contains("Alex\""));
        }
    }

    @Test
    void tierTaggerTagsPlayersWithTiersFromTheTierServer() throws Exception {
        Path tiers = home.resolve("tiers.txt");
        // This is the UUID Minecraft gives an offline-mode player, so it matches the one the game
        // assigns to Steve.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        // Each line holds a UUID, a game mode, two numbers and an optional "retired"; Steve is
        // expected to be tagged LT2 from these lines, and Alex, having no lines, gets only bars.
        Files.writeString(tiers, steve + " sword 3 0\n" + steve + " axe 2 1\n" + steve + " mace 1 0 retired\n");
        try (Service server = new Service("TierServer", tiers.toString());
                Program program = toggle(Program.start(home, "Tier Tagger", "\"Endpoint\": \"" + server.address() + "\""))) {
            program.send("tab Steve", "tab Alex", "key 15 down", "tick 2")
                    .await("[TierDisplayAccess] GET " + server.address() + "/profile/" + steve + " 200")
                    .await("[TierDisplayAccess] tab Steve -> Steve LT2").await("[TabStyleAccess] tab Steve LT2 bars; Alex bars");
            program.quit();
        }
    }

    @Test
    void timeChangerSetsTheSkyTime() throws Exception {
        try (Program program = Program.start(home, "Time Changer", "")) {
            // Day time 14000 must give the night sky before the module is on; once on, the time is
            // 6000 and the sky is the day sky.
            assertEquals(NIGHT_SKY, sky(program.send("set dayTime 14000", "tick 1").frame()));
            toggle(program).await("[SkyTimeAccess] time 6000 sun 0.00");
            assertEquals(DAY_SKY, sky(program.frame()));
            program.quit();
        }
    }

    @Test
    void titlesRescaleAndRecolourTitles() throws Exception {
        // 16733525 is 0xFF5555, which the log prints with full alpha as ffff5555.
        try (Program program = toggle(Program.start(home, "Titles", "\"Scale\": 1.5, \"Title Color\": 16733525"))) {
            program.send("set title Hello", "tick 1")
                    .await("[TitleStyleAccess] title \"Hello\" ffff5555 subtitle \"\" ffffffff scale 1.5 offset 0.0 shadow true");
            program.quit();
        }
    }

    @Test
    void tntCountdownLabelsPrimedTnt() throws Exception {
        try (Program program = toggle(Program.start(home, "TNT Countdown", ""))) {
            // The label sits two blocks above the TNT at y 64.
            program.send("entity t1 tnt 1 64 4").await("[TntLabelAccess] label TNT 2.0 s at 1 66 4");
            program.quit();
        }
    }

    @Test
    void toggleSprintKeepsSprintingAfterRelease() throws Exception {
        try (Program program = toggle(Program.start(home, "Toggle Sprint", ""))) {
            // One press and release of key 29 must leave the player sprinting; a second press and
            // release must turn sprinting off.
            program.send("key 29 down", "tick 2", "key 29 up", "tick 2", "state").await("sprinting=true");
            assertTrue(program.output().contains("[ToggleSprintAccess] sprint on (held)"));
            program.send("key 29 down", "tick 2", "key 29 up", "tick 2").await("[ToggleSprintAccess] sprint off");
            program.quit();
        }
    }

    @Test
    void viewAnglesShowsYawAndPitch() throws Exception {
        try (Program program = Program.start(home, "View Angles", "")) {
            BufferedImage world = program.frame();
            BufferedImage front = toggle(program).frame();
            // Switching the module on must draw over the 110 by 60 area at (20, 255), and turning
            // to yaw 270 must change that area again.
            assertTrue(Program.changed(world, front, 20, 255, 110, 60) > 100);
            assertTrue(Program.changed(front, program.send("set yaw 270", "tick 1").frame(), 20, 255, 110, 60) > 0);
            program.quit();
        }
    }

    @Test
    void wailaShowsTheLookedAtBlock() throws Exception {
        try (Program program = toggle(Program.start(home, "WAILA", "\"Show Coordinates\": true"))) {
            BufferedImage sky = program.frame();
            // Pitch 60 looks down at the grass block under the player, and the module must draw
            // over the 160 by 120 area at (350, 0).
            program.send("set pitch 60", "tick 1").await("[CrosshairTargetAccess] target Grass Block at 0, 63, 0");
            assertTrue(Program.changed(sky, program.frame(), 350, 0, 160, 120) > 1000);
            program.quit();
        }
    }

    @Test
    void waypointsAddShowAndSaveWaypointsAndDeaths() throws Exception {
        try (Program program = toggle(Program.start(home, "Waypoints", ""))) {
            // The waypoint is set at x 2, z -3; from x 0, z -8 the distance is √(4 + 25) ≈ 5.39,
            // shown as "5 m".
            program.send("set x 2", "set z -3", "key 48 press", "tick 2", "set x 0", "set z -8", "tick 2")
                    .await("[WaypointAccess] labels [Waypoint 1 (5 m) at 2 65 -3]");
            program.send("set health 0", "tick 2");
            Path saved = home.resolve(".minecraft/neutron/waypoints.json");
            // Setting health to 0 adds a death point; the loop polls every 50 ms, up to 100 times
            // (5 s), until the saved file holds a true value.
            for (int i = 0; i < 100 && !(Files.exists(saved) && Files.readString(saved).contains("true")); i++) Thread.sleep(50);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> points = (List<Map<String, Object>>) Program.json(saved).get("singleplayer/minecraft:overworld");
            // The saved list keeps the order in which points were added: the manual waypoint
            // first, then the death at z -8.
            assertEquals(List.of(false, true), points.stream().map(point -> point.get("death")).toList());
            assertEquals(-8.0, ((Number) points.get(1).get("z")).doubleValue());
            program.quit();
        }
    }

    @Test
    void weatherChangerOverridesTheWeather() throws Exception {
        try (Program program = Program.start(home, "Weather Changer", "")) {
            // Rain must give the overcast sky; once the module is on, it forces Clear weather and
            // the day sky returns.
            assertEquals(OVERCAST_SKY, sky(program.send("set raining true", "tick 1").frame()));
            toggle(program).await("[WeatherStyleAccess] weather Clear rain 0.0 snow 0.0 tint ffffff");
            assertEquals(DAY_SKY, sky(program.frame()));
            program.quit();
        }
    }

    @Test
    void worldEditCuiDrawsTheSelectionFromCuiMessages() throws Exception {
        try (Program program = toggle(Program.start(home, "WorldEdit CUI", ""))) {
            BufferedImage world = program.frame();
            // s|cuboid picks the selection shape, and the two p| messages set points 0 and 1 of
            // the cuboid; the drawing must come to 76 lines.
            program.send("payload worldedit:cui s|cuboid", "payload worldedit:cui p|0|-2|64|4|8",
                    "payload worldedit:cui p|1|2|66|8|30", "tick 2").await("[WorldOverlay] drew WorldEdit CUI: 76 lines, 0 boxes, 0 labels");
            assertNotEquals(0, Program.changed(world, program.frame(), 160, 110, 450, 280));
            // On its CUI channel the module must also send its own message, v|4, to the game.
            assertTrue(program.quit().contains("[CuiFeed] sent worldedit:cui v|4"));
        }
    }
}
