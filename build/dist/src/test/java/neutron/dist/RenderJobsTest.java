/*
 * One test per render feature of the first half of the render modules. Each starts the program as a user
 * does, with the module bound to J (36) and its settings in the stored preferences, joins a world,
 * presses J to turn it on, drives the stand-in game through its console and checks what the module
 * asked the game to do (port lines, state, frames), then presses J again and checks that the game
 * is back as it was.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderJobsTest {
    @TempDir
    Path home;

    /**
     * Program.start binds the module to J (36), checks that it was published as available, joins a
     * world and runs two ticks.
     */
    private Program start(String module, String settings) throws Exception {
        return Program.start(home, module, settings);
    }

    private static Program toggle(Program program) throws Exception {
        // One J press and three ticks; the same call turns the module on and off.
        return program.send("key 36 press", "tick 3");
    }

    /** How many pixels of a colour lie in a rectangle. */
    private static int count(BufferedImage frame, int argb, int x, int y, int width, int height) {
        // Pixels must equal the ARGB value exactly, alpha included, e.g. opaque red is 0xFFFF0000.
        int count = 0;
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) if (frame.getRGB(i, j) == argb) count++;
        }
        return count;
    }

    /** Puts one file into the resource pack "test" of the game directory and returns the pack's assets folder. */
    private Path pack(String file, String content) throws Exception {
        Path path = home.resolve(".minecraft/resourcepacks/test/assets/minecraft").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        // Returns the assets folder, not the file, so callers can write more files next to it.
        return home.resolve(".minecraft/resourcepacks/test/assets/minecraft");
    }

    @Test
    void threeDSkinsStandTheOuterLayersOff() throws Exception {
        try (Program program = start("3D Skins", "")) {
            // Frame taken before the module is on.
            BufferedImage flat = program.send("entity p player 0 64 3 20 Alex", "tick 2").frame();
            toggle(program).await("[SkinLayers] source set");
            // The per-layer counts add up to the 36 quads: 26 for the hat and 10 for the jacket.
            program.await("HAT 26 JACKET 10 LEFT_SLEEVE 0 RIGHT_SLEEVE 0 LEFT_PANTS 0 RIGHT_PANTS 0, 36 quads");
            // More than 50 pixels of this colour must appear in x 380 to 474, y 200 to 240.
            assertTrue(count(program.frame(), 0xFF402010, 380, 200, 94, 40) > 50);
            toggle(program).await("[SkinLayers] source removed");
            // After turning the module off, the whole 854 by 480 frame must equal the first one.
            assertEquals(0, Program.changed(flat, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void menuStyleThemesThePauseScreen() throws Exception {
        try (Program program = start("Menu Style", "")) {
            // Pressing key 1 once shows the pause screen for the frame; the next press closes it
            // again.
            BufferedImage vanilla = program.send("key 1 press", "tick 2").frame();
            program.send("key 1 press", "tick 2");
            toggle(program).await("[MenuStyleAccess] painter set");
            // More than 5000 pixels must change in the middle rectangle, x 226 to 634, y 144 to
            // 304.
            assertTrue(Program.changed(vanilla, program.send("key 1 press", "tick 2").frame(), 226, 144, 408, 160) > 5000);
            program.send("key 1 press", "tick 2");
            toggle(program).await("[MenuStyleAccess] painter removed");
            assertEquals(0, Program.changed(vanilla, program.send("key 1 press", "tick 2").frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void crosshairDrawsTheChosenShape() throws Exception {
        // Color 16711680 is 0xFF0000, which the frame holds as opaque 0xFFFF0000.
        try (Program program = start("Custom Crosshair", "\"Style\": \"Circle\", \"Size\": 8, \"Color\": 16711680")) {
            BufferedImage vanilla = program.frame();
            toggle(program).await("[ReticleAccess] renderer set");
            BufferedImage circle = program.frame();
            // The 40 by 40 box is centred on 427,240, the middle of the frame.
            assertTrue(count(circle, 0xFFFF0000, 407, 220, 40, 40) > 20);
            // The 10 by 10 box at the centre must have no red, so the circle is drawn as a ring.
            assertEquals(0, count(circle, 0xFFFF0000, 422, 235, 10, 10));
            toggle(program).await("[ReticleAccess] renderer removed");
            assertEquals(0, Program.changed(vanilla, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void zoomNarrowsTheViewWhileItsKeyIsHeldAndScrollChangesTheAmount() throws Exception {
        try (Program program = start("Zoom", "\"Smooth\": false")) {
            BufferedImage wide = program.send("block -2 64 3 2 64 5 minecraft:stone", "tick 2").frame();
            // Holding key 46 narrows the field of view from 70.0 to 17.5, a quarter.
            program.send("key 46 down", "tick 3").await("[CameraZoomAccess] fov 70.0 -> 17.5");
            assertTrue(Program.changed(wide, program.frame(), 0, 240, 854, 240) > 10000);
            program.send("scroll 427 240 2", "tick 3").await("[CameraZoomAccess] scroll 2.0 taken");
            // After two scroll notches the view is 14.0, a fifth of 70.0.
            program.await("[CameraZoomAccess] fov 70.0 -> 14.0");
            // selected=0 shows the scroll taken by the zoom did not move the hotbar selection.
            program.send("key 46 up", "tick 3", "state").await("selected=0");
            assertEquals(0, Program.changed(wide, program.frame(), 0, 0, 854, 480));
            toggle(program).await("[CameraZoomAccess] policy removed");
            // With the module off, holding the key must leave the frame unchanged.
            program.send("key 46 down", "tick 3");
            assertEquals(0, Program.changed(wide, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void dynamicLightsLightTheBlocksAroundAHeldTorch() throws Exception {
        try (Program program = start("Dynamic Lights", "")) {
            // A stone floor, a night time of day and a torch in slot 0 are set before the module
            // is on.
            program.send("block -4 63 2 4 63 8 minecraft:stone", "set dayTime 18000", "set inventory.0 minecraft:torch");
            BufferedImage dark = program.send("tick 2").frame();
            toggle(program).await("[DynamicLightAccess] sampler bound");
            program.await("[DynamicLightAccess] rebuild -11 54 -11 to 11 76 11");
            assertTrue(Program.changed(dark, program.frame(), 0, 260, 854, 220) > 10000);
            toggle(program).await("[DynamicLightAccess] sampler unbound");
            assertEquals(0, Program.changed(dark, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void betterGrassTurnsGrassSidesIntoGrass() throws Exception {
        try (Program program = start("Better Grass and Snow", "")) {
            program.send("block -4 64 6 4 64 10 minecraft:grass_block");
            BufferedImage sides = program.send("tick 2").frame();
            // The awaited line reports 28 quads replaced by this module.
            toggle(program).await("replaced {Better Grass and Snow=28}");
            assertTrue(Program.changed(sides, program.frame(), 0, 300, 854, 100) > 10000);
            toggle(program).await("[TerrainQuadAccess] unbind Better Grass and Snow");
            assertEquals(0, Program.changed(sides, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void naturalTexturesTurnTheFacesOfNaturalBlocks() throws Exception {
        try (Program program = start("Natural Textures", "")) {
            BufferedImage even = program.send("block -4 63 2 4 63 10 minecraft:dirt", "tick 2").frame();
            toggle(program).await("[TerrainQuadAccess] bind Natural Textures");
            program.await("replaced {Natural Textures=");
            assertTrue(Program.changed(even, program.frame(), 0, 260, 854, 220) > 10000);
            toggle(program).await("[TerrainQuadAccess] unbind Natural Textures");
            assertEquals(0, Program.changed(even, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void connectedTexturesJoinARowOfGlass() throws Exception {
        // The properties ask for horizontal joining of glass with tiles 0 to 3.
        Path pack = pack("mcpatcher/ctm/glass/glass.properties", "method=horizontal\nmatchBlocks=glass\ntiles=0-3\n");
        // Four opaque colours, one per tile, written as 16 by 16 PNG files.
        int[] tiles = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00};
        for (int i = 0; i < 4; i++) {
            BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) tile.setRGB(x, y, tiles[i]);
            ImageIO.write(tile, "png", pack.resolve("mcpatcher/ctm/glass/" + i + ".png").toFile());
        }
        try (Program program = start("Connected Textures", "")) {
            // Selects the pack, reloads resources and places a row of glass from x -2 to 2.
            program.send("pack add test", "pack select test", "reload", "block -2 64 4 2 64 4 minecraft:glass");
            BufferedImage plain = program.send("tick 2").frame();
            // Four sprites stitched, one for each tile file.
            toggle(program).await("[CtmAtlasAccess] stitched 4 sprites");
            program.await("replaced {Connected Textures=17}");
            BufferedImage joined = program.frame();
            // More than 10000 pixels of this exact green must appear in x 260 to 510, y 300 to
            // 370.
            assertTrue(count(joined, 0xFF00CC00, 260, 300, 250, 70) > 10000);
            toggle(program).await("[CtmAtlasAccess] loader unbound");
            assertEquals(0, Program.changed(plain, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void customColorsTakeThePacksSkyAndFog() throws Exception {
        pack("mcpatcher/colormap/sky0.properties", "format=fixed\ncolor=ff9040\n");
        pack("mcpatcher/colormap/fog0.properties", "format=fixed\ncolor=c080ff\n");
        try (Program program = start("Custom Colors", "")) {
            BufferedImage game = program.send("pack add test", "pack select test", "reload", "tick 2").frame();
            toggle(program).await("[WorldColorAccess] sky #ff9040, fog #c080ff");
            BufferedImage colored = program.frame();
            // Pixel 10,30 must hold the pack's sky colour ff9040 and pixel 10,241 its fog colour
            // c080ff, both opaque.
            assertEquals(0xFFFF9040, colored.getRGB(10, 30));
            assertEquals(0xFFC080FF, colored.getRGB(10, 241));
            toggle(program).await("[WorldColorAccess] sky the game's, fog the game's");
            assertEquals(0, Program.changed(game, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void renderDetailsTurnCloudsAndShadowsOff() throws Exception {
        try (Program program = start("Render Details", "\"Cloud Quality\": \"Off\", \"Entity Shadows\": \"Off\"")) {
            BufferedImage game = program.send("entity z zombie 0 64 4", "tick 2").frame();
            toggle(program).await("[RenderDetailsAccess] clouds off, entity shadows off, held item tooltips game's");
            BufferedImage plain = program.frame();
            // With clouds off, pixel 10,30 and pixel 10,175 must have the same colour.
            assertEquals(plain.getRGB(10, 30), plain.getRGB(10, 175));
            // The rectangle x 380 to 480, y 360 to 400 below the zombie must change once shadows
            // are off.
            assertTrue(Program.changed(game, plain, 380, 360, 100, 40) > 100);
            toggle(program).await("[RenderDetailsAccess] clouds game's, entity shadows game's");
            assertEquals(0, Program.changed(game, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void connectionsGoThroughTheSocksProxyAndPastTheBlocklist() throws Exception {
        int proxyPort;
        // Binds port 0 to get a free port from the system, then closes the socket so the proxy can
        // take the port.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyPort = free.getLocalPort();
        }
        Path config = home.resolve("danted.conf");
        Files.writeString(config, "logoutput: " + home.resolve("dante.log") + "\ninternal: 127.0.0.1 port = " + proxyPort
                + "\nexternal: 127.0.0.2\nclientmethod: none\nsocksmethod: none\n"
                + "client pass {\n from: 127.0.0.0/8 to: 127.0.0.0/8\n}\n"
                + "socks pass {\n from: 127.0.0.0/8 to: 127.0.0.0/8\n command: connect\n}\n");
        // Needs danted installed; its output goes to dante.out in the test home.
        Process dante = new ProcessBuilder("danted", "-f", config.toString(), "-p", home.resolve("dante.pid").toString())
                .redirectErrorStream(true).redirectOutput(home.resolve("dante.out").toFile()).start();
        try (Service server = new Service("GameServer", "0");
                Program program = start("Server Connections", "\"Proxy Host\": \"127.0.0.1\", \"Proxy Port\": " + proxyPort
                        + ", \"Bypass Server Blocklist\": true")) {
            // Waits up to 5 s until the proxy accepts connections.
            for (int i = 0; i < 100 && !listening(proxyPort); i++) Thread.sleep(50);
            // Uses the name localhost so the blocklist entry set next matches the address.
            String address = server.address().replace("127.0.0.1", "localhost");
            program.send("set blockedServers localhost");
            toggle(program).await("[ServerConnections] proxy SOCKS5 127.0.0.1:" + proxyPort);
            program.send("connect " + address).await("[ServerConnections] blocklist bypassed for localhost");
            program.await("[Game] server " + address + ": welcome Player from 127.0.0.2");
            toggle(program).await("[ServerConnections] proxy off");
            // With the module off, the blocklist applies again.
            program.send("connect " + address).await("[Game] connect " + address + ": refused, the server is on the blocklist");
            // With the list cleared, the direct connection arrives from 127.0.0.1.
            program.send("set blockedServers none", "connect " + address).await("welcome Player from 127.0.0.1");
        } finally {
            // Runs even when the test fails, so the proxy process does not outlive it.
            dante.destroy();
        }
    }

    private static boolean listening(int port) {
        // A connection that opens means the port is listening; the socket is closed at once.
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return true;
        } catch (java.io.IOException notYet) {
            return false;
        }
    }

    @Test
    void calculatorEvaluatesWhatIsTypedIntoATextField() throws Exception {
        try (Program program = start("Text Field Calculator", "")) {
            toggle(program).await("[TextFieldCalculator] on");
            // ^ binds tighter than * and /: 2*(3+4)^2/7 is 2*49/7, which is 14.
            program.send("key 20 press", "type I have 2*(3+4)^2/7=").await("[TextFieldCalculator] 2*(3+4)^2/7 = 14");
            // The sent message keeps the text before the expression and replaces the expression
            // and = with the result.
            program.send("key 28 press").await("[Game] chat sent: I have 14");
            toggle(program).await("[TextFieldCalculator] off");
            // With the module off, the typed text is sent unchanged.
            program.send("key 20 press", "type 1+1=", "key 28 press").await("[Game] chat sent: 1+1=");
        }
    }

    @Test
    void fogChangesTheFogDensityAndColour() throws Exception {
        try (Program program = start("Fog", "\"Distance Fog Density\": 1.95, \"Override Distance Fog Color\": true, "
                + "\"Distance Fog Color\": 16711680")) {
            BufferedImage game = program.frame();
            // Density 1.95 divides both fog ends: 172.8/1.95 is 88.6 and 192.0/1.95 is about 98.5;
            // 16711680 is printed as #ff0000.
            toggle(program).await("[FogControl] DISTANCE fog 172.8-192.0 -> 88.6-98.5 colour #ff0000");
            BufferedImage dense = program.frame();
            // Pixel 10,244 must be opaque red.
            assertEquals(0xFFFF0000, dense.getRGB(10, 244));
            toggle(program).await("[FogControl] policy removed");
            assertEquals(0, Program.changed(game, program.frame(), 0, 0, 854, 480));
        }
    }

    @Test
    void renderPerformanceCapsTheParticlesAdmittedEachTick() throws Exception {
        try (Program program = start("Render Performance", "\"Particles per tick\": 32")) {
            program.send("set particleRate 100");
            // With 100 particles a tick, only 32 are admitted.
            toggle(program).await("[ParticleAdmission] 32 of 100 particles admitted this tick");
            program.send("tick 25", "state ParticleAdmission").await("admission set, last:");
            // At most 32 * 21, that is 672, particles may be alive after 25 ticks; the output is
            // shown if not.
            assertTrue(alive(program) <= 32 * 21, program.output());
            toggle(program).await("[ParticleAdmission] admission removed");
            program.send("tick 25", "state ParticleAdmission").await("admission none, last:");
            // With admission removed, at least 100 * 20, that is 2000, must be alive.
            assertTrue(alive(program) >= 100 * 20, program.output());
        }
    }

    /** The particles alive in the last "state ParticleAdmission". */
    private static int alive(Program program) {
        String output = program.output();
        // Takes the text after the last "alive=", whose 6 characters are skipped, e.g.
        // "alive=640\n" leaves "640\n".
        String tail = output.substring(output.lastIndexOf("alive=") + 6);
        // Cuts at the line end and trims before parsing, so the tail must contain a newline.
        return Integer.parseInt(tail.substring(0, tail.indexOf('\n')).trim());
    }
}
