/*
 * One test per job of the second half of the render modules: each starts the program as
 * a user does with the module bound to a key in the stored preferences (and its settings there),
 * turns it on by that key in a world, checks what the stand-in game was asked to do (its port
 * lines, its state, the frame) and turns it off again, which restores the stand-in.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemRenderJobsTest {
    @TempDir
    Path home;

    /** Starts with the module on key J (36) and these stored settings, in a world at the middle of a block. */
    private Program start(String module, String settings) throws Exception {
        // Turns on nothing yet: the two "set" lines put the player at x 0.5, z 0.5 and the two
        // ticks run before the test takes its first frame; send returns the same Program, so tests
        // keep chaining sends and awaits on the result.
        return Program.start(home, module, settings).send("set x 0.5", "set z 0.5", "tick 2");
    }

    /** Pixels in the frame near one colour (RGB), each channel within 48: lines are drawn smoothed. */
    private static int pixels(BufferedImage frame, int rgb) {
        int count = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                // Compares the blue, green and red bytes (shifts 0, 8, 16) and ignores alpha; for
                // example 0xFFE030 against 0xFFFF00 differs by 0, 31 and 48, so all three are near
                // and the pixel counts.
                int pixel = frame.getRGB(x, y), near = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    if (Math.abs((pixel >> shift & 255) - (rgb >> shift & 255)) <= 48) near++;
                }
                // A pixel counts only when all three channels are near, so a colour close in two
                // channels is still left out.
                if (near == 3) count++;
            }
        }
        return count;
    }

    private static int changed(BufferedImage a, BufferedImage b) {
        // Passes the whole frame as the region (origin, full width and height), so a result of 0
        // means the two frames match everywhere.
        return Program.changed(a, b, 0, 0, a.getWidth(), a.getHeight());
    }

    @Test
    void chunkBordersDrawTheSectionGridAndCornerPosts() throws Exception {
        try (Program program = start("Chunk Borders", "")) {
            BufferedImage world = program.frame();
            // The await blocks until the overlay is published under neutron:chunk_borders, so the
            // frame taken next already shows it.
            program.send("key 36 press", "tick 3").await("[WorldOverlay] publish neutron:chunk_borders");
            BufferedImage borders = program.frame();
            // Needs both colours at once: more than 1000 yellow pixels and more than 100 of the
            // blue one, so one of the two drawn alone fails.
            assertTrue(pixels(borders, 0xFFFF00) > 1000 && pixels(borders, 0x557DFF) > 100);
            program.send("key 36 press", "tick 2").await("[WorldOverlay] clear neutron:chunk_borders");
            // Turning the module off must leave no pixel different from the frame taken before it
            // was on.
            assertEquals(0, changed(world, program.frame()));
            program.quit();
        }
    }

    @Test
    void lightOverlayMarksSkyLitSurfacesAndDarkOnesUnderARoof() throws Exception {
        try (Program program = start("Light Overlay", "")) {
            BufferedImage world = program.frame();
            program.send("key 36 press", "tick 3").await("[WorldOverlay] publish neutron:light_overlay");
            BufferedImage open = program.frame();
            // Under open sky the frame has many amber marks and not a single red one.
            assertTrue(pixels(open, 0xFFC040) > 1000 && pixels(open, 0xFF4040) == 0);
            // Fills a 13 by 13 area (x and z from -6 to 6) at height 67 with stone as a roof,
            // after which more than 1000 red marks must appear.
            program.send("block -6 67 -6 6 67 6 minecraft:stone", "tick 21");
            assertTrue(pixels(program.frame(), 0xFF4040) > 1000);
            // A torch at 0 64 0 under the roof must remove every red mark again.
            program.send("block 0 64 0 minecraft:torch", "tick 21");
            assertEquals(0, pixels(program.frame(), 0xFF4040));
            program.send("key 36 press", "tick 2").await("[WorldOverlay] clear neutron:light_overlay");
            // The roof and torch are cleared after the overlay is off, so the last frame can be
            // compared with the one taken at the start.
            program.send("block -6 67 -6 6 67 6 minecraft:air", "block 0 64 0 minecraft:air", "tick 2");
            assertEquals(0, changed(world, program.frame()));
            program.quit();
        }
    }

    @Test
    void hitboxesDrawEntityBoxesAndLookLines() throws Exception {
        try (Program program = start("Hitboxes", "\"Box Color\": 16719904")) {
            program.send("entity z1 zombie 1.5 64 5", "entity c1 cow -2 64 6", "tick 2");
            BufferedImage world = program.frame();
            program.send("key 36 press", "tick 3")
                    .await("[WorldOverlay] publish neutron:hitboxes: 2 lines, 2 boxes, 0 labels");
            BufferedImage boxes = program.frame();
            assertTrue(pixels(boxes, 0xFF2020) > 200 && pixels(boxes, 0x0000FF) > 20);
            // Off is confirmed by the entity-box listener being removed rather than by an overlay
            // clear message.
            program.send("key 36 press", "tick 2").await("[EntityBoxesAccess] listener removed");
            assertEquals(0, changed(world, program.frame()));
            program.quit();
        }
    }

    @Test
    void blockOverlayRestylesTheOutlineOfTheBlockLookedAt() throws Exception {
        try (Program program = start("Block Overlay", "\"Color\": 16719904, \"Fill\": true")) {
            // Stacks stone at 0 64 2 and 0 65 2; the outline is expected on the upper block, 0 65
            // 2.
            program.send("block 0 64 2 0 65 2 minecraft:stone", "tick 2");
            BufferedImage vanilla = program.frame();
            program.send("key 36 press", "tick 3")
                    .await("[BlockSelectionAccess] outline ffff2020 width 2.0 fill 33ff2020 at 0 65 2");
            assertTrue(pixels(program.frame(), 0xFF2020) > 200);
            program.send("key 36 press", "tick 2").await("[BlockSelectionAccess] renderer removed");
            assertEquals(0, changed(vanilla, program.frame()));
            program.quit();
        }
    }

    @Test
    void mobSizeShrinksHostileMobs() throws Exception {
        try (Program program = start("Mob Size", "\"Hostile Mob Size\": 0.5")) {
            program.send("entity z1 zombie 1 64 5", "entity c1 cow -2 64 6", "key 36 press", "tick 2",
                    "state MobSizeAccess").await("[MobSizeAccess] you 1.0 z1 0.5 c1 1.0");
            program.send("key 36 press", "tick 2", "state MobSizeAccess")
                    .await("[MobSizeAccess] you 1.0 z1 1.0 c1 1.0");
            program.quit();
        }
    }

    @Test
    void itemPhysicsTurnsFallingAndLandedItems() throws Exception {
        try (Program program = start("Item Physics", "")) {
            // The item is spawned at 66.5, the module turned on, then the item moved to 66, so it
            // is still above ground when the pitch of 45 is expected.
            program.send("entity i1 item 2 66.5 3", "key 36 press", "tick 2", "entity i1 item 2 66 3", "tick 2")
                    .await("[ItemRenderAccess] item i1 in the air pitch 45.0");
            // Moved down to 64, the item counts as landed and lies at pitch 90.
            program.send("entity i1 item 2 64 3", "tick 2").await("[ItemRenderAccess] item i1 landed pitch 90.0");
            program.send("key 36 press", "tick 2").await("[ItemRenderAccess] pitch removed");
            program.quit();
        }
    }

    @Test
    void twoDItemsDrawDroppedItemsAsSprites() throws Exception {
        try (Program program = start("2D Items", "\"Scale\": 1.5")) {
            // The logged width 0.75 is half the Scale setting of 1.5.
            program.send("key 36 press", "tick 2").await("[ItemRenderAccess] dropped items as sprites, width 0.75");
            program.send("key 36 press", "tick 2").await("[ItemRenderAccess] dropped items as models");
            program.quit();
        }
    }

    @Test
    void itemCustomizerMovesAndTurnsTheHeldItem() throws Exception {
        try (Program program = start("Item Customizer", "\"Offset X\": 0.5, \"Rotation Z\": 45")) {
            // Only Offset X and Rotation Z are set, so the log shows translate 0.5 and rotateZ 45
            // while the other values stay at 0 or a scale of 1.
            program.send("set inventory.0 minecraft:diamond_sword", "key 36 press", "tick 2")
                    .await("[ItemRenderAccess] held minecraft:diamond_sword: translate 0.5 0.0 0.0 scale 1.0 "
                            + "rotateX 0.0 rotateY 0.0 rotateZ 45.0");
            program.send("key 36 press", "tick 2").await("[ItemRenderAccess] held transform removed");
            program.quit();
        }
    }

    @Test
    void oldAnimationsSwitchTheLegacyHandAndTickIt() throws Exception {
        try (Program program = start("Old Animations", "\"Render Hand on Top\": false")) {
            // Five ticks let the legacy hand state settle; every option is on except hand on top,
            // which follows the stored false.
            program.send("key 36 press", "tick 5", "state LegacyHandAccess").await("[LegacyHandAccess] hand=old "
                    + "width true old positions true offhand swing true swing while using true old items true "
                    + "hand on top false");
            // (?s) lets the dot match line breaks, so the tick counter after "hand on top false"
            // is found anywhere in the output and must be at least 1.
            assertTrue(program.output().matches("(?s).*hand on top false ticks=[1-9].*"), program.output());
            // Off sets every legacy option to false; hand on top reads false both before and
            // after.
            program.send("key 36 press", "tick 2").await("old width false old positions false offhand swing false "
                    + "swing while using false old items false hand on top false");
            program.quit();
        }
    }

    @Test
    void overlayModHidesOverlaysAndLowersFire() throws Exception {
        try (Program program = start("Overlay Mod", "\"Hide Pumpkin Overlay\": true, \"Fire Height\": 0.5")) {
            // await returns the Program, so the two lines are waited for one after the other.
            program.send("key 36 press", "tick 2")
                    .await("[ScreenOverlayAccess] hide pumpkin true portal false water false")
                    .await("[ScreenOverlayAccess] fire height 0.5 opacity 1.0");
            program.send("key 36 press", "tick 2")
                    .await("[ScreenOverlayAccess] hide pumpkin false portal false water false")
                    .await("[ScreenOverlayAccess] fire height 1.0 opacity 1.0");
            program.quit();
        }
    }

    @Test
    void rawInputTakesTheMouseWithTheSystemAccelerationSetting() throws Exception {
        try (Program program = start("Raw Input", "\"Use System Acceleration\": true")) {
            // The published setting list keeps the default false even though the stored value is
            // true.
            assertEquals(List.of(Map.of("type", "Bool", "name", "Use System Acceleration", "default", false)),
                    program.published("runtime-modules.json").get("Raw Input").get("settings"));
            program.send("key 36 press", "tick 2").await("[RawInputAccess] raw mouse on, system acceleration on");
            program.send("key 36 press", "tick 2").await("[RawInputAccess] raw mouse off, system pointer");
            program.quit();
        }
    }

    @Test
    void noHurtCamKeepsTheCameraLevelWhenHurt() throws Exception {
        try (Program program = start("No Hurt Cam", "")) {
            // With the module on, damage 5 still reaches the damage hook but the camera tilt is
            // 0.0.
            program.send("key 36 press", "tick 2", "damage 5", "tick 2")
                    .await("[DamageTiltAccess] damage tilt suppressed")
                    .await("[DamageTiltAccess] hurt: camera tilt 0.0");
            // After a second press turns it off, the same damage tilts the camera 14.0.
            program.send("key 36 press", "tick 2", "damage 5", "tick 2")
                    .await("[DamageTiltAccess] hurt: camera tilt 14.0");
            program.quit();
        }
    }

    @Test
    void fontSwitchesTheTextFamilyOfTheMenu() throws Exception {
        try (Program program = start("Font", "\"Font Family\": \"Minecraft\"")) {
            BufferedImage neutron = menu(program);
            program.send("key 36 press", "tick 2").await("[RenderBackend] text family Minecraft");
            // Only the strip at x 80, y 25, 200 wide and 35 high is compared, and more than 50
            // pixels of it must differ.
            assertTrue(Program.changed(neutron, menu(program), 80, 25, 200, 35) > 50);
            program.send("key 36 press", "tick 2").await("[RenderBackend] text family Neutron");
            assertEquals(0, changed(neutron, menu(program)));
            program.quit();
        }
    }

    /** A frame of the menu, opened and closed again. */
    private static BufferedImage menu(Program program) throws Exception {
        // Key 54 opens the menu and key 1 closes it; the frame is captured between the two, so the
        // returned image shows the open menu.
        program.send("key 54 press", "tick 5");
        BufferedImage menu = program.frame();
        program.send("key 1 press", "tick 2");
        return menu;
    }

    @Test
    void particleChangerHandsOverItsSettingsAndClears() throws Exception {
        try (Program program = start("Particle Changer",
                "\"Particle Multiplier\": 2, \"Hide Smoke Particles\": true")) {
            program.send("key 36 press", "tick 2")
                    .await("[ParticleChangerAccess] multiplier 2.0 scale 1.0 colour own hidden [smoke]");
            program.send("key 36 press", "tick 2").await("[ParticleChangerAccess] clear");
            program.quit();
        }
    }

    @Test
    void textureAnimationsPauseWaterAndUnseenItems() throws Exception {
        try (Program program = start("Texture Animations", "\"Water\": false")) {
            // A compass goes into inventory slot 0 before switching on; with Water false, both
            // water sprites are paused.
            program.send("set inventory.0 minecraft:compass", "key 36 press", "tick 2")
                    .await("[AtlasAnimationAccess] paused sprites [minecraft:block/water_flow, "
                            + "minecraft:block/water_still]");
            // The counters are read from output() after frame() returns, so the "state" line they
            // come from has been printed.
            program.send("state AtlasAnimationAccess").frame();
            Map<String, Integer> was = frames(program.output());
            program.send("tick 10", "state AtlasAnimationAccess").frame();
            Map<String, Integer> now = frames(program.output());
            // With water paused, its still sprite shows the same frame after ten ticks, and so
            // does the clock, which is not in the inventory.
            assertEquals(was.get("minecraft:block/water_still"), now.get("minecraft:block/water_still"));
            assertEquals(was.get("minecraft:item/clock"), now.get("minecraft:item/clock"));
            // Lava and the held compass must advance by at least one frame per tick over the ten
            // ticks.
            assertTrue(now.get("minecraft:block/lava_still") >= was.get("minecraft:block/lava_still") + 10);
            assertTrue(now.get("minecraft:item/compass") >= was.get("minecraft:item/compass") + 10);
            // Off empties the paused list and lets item textures animate again.
            program.send("key 36 press", "tick 2").await("[AtlasAnimationAccess] paused sprites []")
                    .await("[AtlasAnimationAccess] item textures always animate");
            program.quit();
        }
    }

    /** The sprite frame counters of the last "state AtlasAnimationAccess" line in the output. */
    private static Map<String, Integer> frames(String output) {
        // 31 is the length of "[AtlasAnimationAccess] frames={", so reading starts just after the
        // brace of the last such line.
        String line = output.substring(output.lastIndexOf("[AtlasAnimationAccess] frames={") + 31);
        Map<String, Integer> frames = new HashMap<>();
        // Entries are cut at the closing brace and split on ", " and then "="; for example
        // "minecraft:item/clock=3" maps the clock to 3.
        for (String entry : line.substring(0, line.indexOf('}')).split(", ")) {
            String[] sprite = entry.split("=");
            frames.put(sprite[0], Integer.parseInt(sprite[1]));
        }
        return frames;
    }
}
