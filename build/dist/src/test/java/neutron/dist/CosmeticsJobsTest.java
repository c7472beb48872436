/*
 * One test per job of "Cosmetics", each through the program as the user starts it: the
 * wardrobe in the menu (Cosmetics rail link at (365, 434), slot tabs along y 84, the first card at
 * (166, 150), the outfit's enable switch at (747, 134)), what the stand-in game is then asked to
 * draw on the player and what it shares ("[PlayerWearables] ..."), the local cape files, and the
 * hosted asset served by the stand-in badge service.
 */
package neutron.dist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test drives the menu by clicking fixed screen coordinates and checks what the game is asked
 * to draw through awaited "[PlayerWearables]" and "[WardrobePreview]" lines.
 */
class CosmeticsJobsTest {
    @TempDir
    Path home;

    /** In a world, opens the menu's wardrobe and enables Cosmetics from its outfit panel. */
    static Program wardrobe(Path home) throws Exception {
        // No module preferences are stored, so Cosmetics starts off and the last click enables it.
        // Waiting for "source installed" keeps later clicks from running before the wearables
        // source is in place.
        Program program = Program.start(home);
        program.send("join", "key 54 press", "tick 2", "click 365 434", "tick 2", "click 747 134", "tick 2");
        return program.await("[PlayerWearables] source installed");
    }

    @Test
    void choosingCapeHatWingsAndPetChangesWhatIsDrawnAndShared() throws Exception {
        try (Program program = wardrobe(home)) {
            // Each tab click is followed by a card click. The awaits follow the same order: an
            // ember cape, the 552-vertex wings, the cap, then the pet, and finally the shared
            // outfit holding all four.
            program.send("click 166 150", "tick 2", "click 240 84", "tick 1", "click 166 150", "tick 2",
                    "click 365 84", "tick 1", "click 391 235", "tick 2", "click 739 84", "tick 1", "click 166 150", "tick 2");
            program.await("[PlayerWearables] local BODY vertices=200 colours=ffffff texture=ember")
                    .await("[PlayerWearables] local BODY vertices=552 colours=193e49,215865,244951,399c98,85e1ca,ffffff")
                    .await("[PlayerWearables] local HEAD vertices=216 colours=202d40,34465a,ffffff texture=null")
                    .await("[PlayerWearables] shared {cape=ember, head=cap, pet=vulpin, wings=fin}")
                    .await("[WardrobePreview] outfit PET vertices=360");
            program.quit();
        }
    }

    @Test
    void colorTintsTheDyedParts() throws Exception {
        try (Program program = wardrobe(home)) {
            // The cap is picked first so there is a dyed part to tint. After the colour tab and
            // scroll, only the last colour changes, from ffffff to d83a3a, which is shared as its
            // decimal value 14170682.
            program.send("click 365 84", "tick 1", "click 391 235", "tick 2")
                    .await("[PlayerWearables] local HEAD vertices=216 colours=202d40,34465a,ffffff");
            program.send("click 115 84", "tick 1", "scroll 280 300 -10", "tick 1", "click 210 141", "tick 2")
                    .await("[PlayerWearables] local HEAD vertices=216 colours=202d40,34465a,d83a3a")
                    .await("[PlayerWearables] shared {color=14170682, head=cap}")
                    .await("[WardrobePreview] outfit HEAD vertices=216 colours=202d40,34465a,d83a3a");
            program.quit();
        }
    }

    @Test
    void localCapeReplacesTheCapeReloadsAndTemplatesExport() throws Exception {
        // A red 64x32 cape is placed in custom-capes before the program starts, so the wardrobe
        // can list it.
        Path capes = Files.createDirectories(home.resolve(".config/neutron/standalone/1.21.4/custom-capes"));
        cape(capes.resolve("a.png"), 0xFF0000);
        Path export = home.resolve("templates");
        try (Program program = wardrobe(home)) {
            program.send("scroll 280 300 -10", "tick 1", "click 279 176", "tick 2")
                    .await("[PlayerWearables] local BODY vertices=200 colours=ffffff texture=local 64x32 ff0000")
                    .await("[WardrobePreview] outfit CAPE vertices=200 colours=ffffff texture=local");
            // The chosen file name is stored in local-cape.txt next to the custom-capes folder.
            assertEquals("a.png", Files.readString(capes.resolveSibling("local-cape.txt")));
            cape(capes.resolve("a.png"), 0x0000FF);
            // The file is overwritten with blue, and clicking the card at (166, 214) must pick up
            // 0000ff without a restart.
            program.send("click 166 214", "tick 2").await("texture=local 64x32 0000ff");
            program.send("click 300 355", "type " + export, "key 28 press", "click 279 394", "tick 2");
            // The export path is typed into the field before the export click. A frame is taken
            // before reading the file, and the template must be a 64x32 image.
            program.frame();
            BufferedImage template = ImageIO.read(export.resolve("cape.png").toFile());
            assertEquals(64, template.getWidth());
            assertEquals(32, template.getHeight());
            program.quit();
        }
    }

    @Test
    void hostedAssetIsFetchedOnceCachedAndAWrongDigestRefused() throws Exception {
        byte[] model = CosmeticsJobsTest.class.getResourceAsStream("/cosmetics/hosted/bandana.obj").readAllBytes();
        String digest = new String(CosmeticsJobsTest.class.getResourceAsStream("/cosmetics/assets.tsv").readAllBytes())
                .split("\t")[1];
        String outfit = "\"Cosmetics\": {\"enabled\": true, \"settings\": {\"Head\": \"ribbon\"}}";
        try (Service service = BadgesJobsTest.service(home.resolve("right"), null, digest, model);
                Program program = BadgesJobsTest.start(home.resolve("a"), service.address(), outfit)) {
            program.send("join", "tick 40").await("[PlayerWearables] local HEAD vertices=8 colours=ffffff texture=hosted/ribbon/0");
            program.send("tick 20").frame();
            // After sixty ticks and a frame, the asset must have been fetched exactly once. The
            // cached bytes must equal the served model.
            assertEquals(1, service.log().stream().filter(line -> line.startsWith("asset " + digest + " 162 bytes")).count());
            assertArrayEquals(model, Files.readAllBytes(program.root.resolve("cache/cosmetics").resolve(digest)));
            program.quit();
        }
        // Flipping one bit keeps the length at 162 bytes but changes the content, so it no longer
        // matches the digest. Separate homes "a" and "b" keep the first run's cache out of this
        // run.
        model[0] ^= 1;
        try (Service service = BadgesJobsTest.service(home.resolve("wrong"), null, digest, model);
                Program program = BadgesJobsTest.start(home.resolve("b"), service.address(), outfit)) {
            program.send("join", "tick 40").frame();
            assertTrue(service.log().contains("asset " + digest + " 162 bytes"), service.log().toString());
            // The changed blob is served but not used. No head wearable appears and nothing is
            // cached under the digest.
            assertFalse(program.quit().contains("local HEAD"));
            assertFalse(Files.exists(program.root.resolve("cache/cosmetics").resolve(digest)));
        }
    }

    /** A one-frame 64x32 cape PNG of one colour. */
    private static void cape(Path file, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so an rgb value like 0xFF0000 fills every pixel opaquely
        // before ImageIO writes the PNG.
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 32; y++) image.setRGB(x, y, rgb);
        ImageIO.write(image, "png", file.toFile());
    }
}
