/*
 * Tests MeshBuilder and the cosmetic models built on it by collecting every emitted vertex into a
 * float array. State set by uv, normal, textured and color applies to each later vertex. push,
 * translate, rotate, scale and pop form a transform stack that is applied to positions and
 * normals. Other tests check Mesh.box winding, WovenBandana normals, the rigid cape built through
 * CosmeticState and CosmeticModels, and that LocalTemplates output loads back into
 * LocalCosmeticStore.
 */
package neutron.core.portable.cosmetics;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.cosmetics.CustomCape;
import neutron.core.cosmetics.Slot;

class MeshBuilderTest {
    /** Each emitted vertex in the VertexSink order: x y z u v nx ny nz colour textured(1/0). */
    private static List<float[]> vertices(CosmeticMesh mesh) {
        List<float[]> out = new ArrayList<>();
        mesh.emit((x, y, z, u, v, nx, ny, nz, color, textured) ->
                out.add(new float[] {x, y, z, u, v, nx, ny, nz, color, textured ? 1 : 0}));
        return out;
    }

    @Test
    void packsVerticesInSinkOrderWithColourAndTexturedFlag() {
        MeshBuilder m = new MeshBuilder();
        m.uv(0.25F, 0.75F);
        m.normal(0, 0, 2);
        // The first vertex takes uv (0.25, 0.75) and normal (0, 0, 2), which is emitted normalised
        // as (0, 0, 1). It also takes the starting state: white 0xFFFFFF and textured.
        m.vertex(1, 2, 3);
        m.textured(false);
        // Channels 1, 0.5 and 0 become 0xFF, 0x80 and 0x00, giving the 0xFF8000 checked below;
        // these settings stick for every later vertex.
        m.color(1, 0.5F, 0);
        m.vertex(0, 0, 0);
        m.color(0, 0, 0);
        m.vertex(0, 0, 0);
        // repeatLast duplicates the third vertex, which brings the count to four.
        m.repeatLast();
        List<float[]> v = vertices(m.finish(null, Attachment.HEAD));
        assertEquals(4, v.size());
        assertArrayEquals(new float[] {1, 2, 3, 0.25F, 0.75F, 0, 0, 1, 0xFFFFFF, 1}, v.get(0));
        assertEquals(0xFF8000, (int) v.get(1)[8]);
        assertEquals(0, v.get(1)[9]);
        // Black untextured survives the complement as black, and repeatLast copies the vertex.
        assertArrayEquals(new float[] {0, 0, 0, 0.25F, 0.75F, 0, 0, 1, 0, 0}, v.get(3));
    }

    @Test
    void transformsPositionsAndNormalsThroughTheStack() {
        MeshBuilder m = new MeshBuilder();
        m.push();
        m.translate(10, 0, 0);
        // Rotating +90 degrees about y maps (1, 0, 0) to (0, 0, -1). The earlier translate then
        // moves it to (10, 0, -1), and the normal turns to (0, 0, -1) without being translated.
        m.rotate(90, 0, 1, 0);
        m.normal(1, 0, 0);
        m.vertex(1, 0, 0);
        // pop restores the state before push, so the next block starts from the identity.
        m.pop();
        m.push();
        // The bundled model flip: a normal follows the mirrored axes.
        m.scale(1, -1, -1);
        // Under scale (1, -1, -1) the normal (0, 1, 1) becomes (0, -1, -1), normalised to about
        // -0.7071 in y and z.
        m.normal(0, 1, 1);
        m.vertex(0, 2, 3);
        m.pop();
        // Non-uniform scale: the normal of a slanted face stays perpendicular to it.
        m.scale(2, 1, 1);
        m.normal(1, 1, 0);
        m.vertex(0, 0, 0);
        m.vertex(1, 1, 1);
        List<float[]> v = vertices(m.finish(null, Attachment.HEAD));
        float[] rotated = v.get(0);
        assertEquals(10, rotated[0], 1e-5);
        assertEquals(-1, rotated[2], 1e-5);
        assertEquals(-1, rotated[7], 1e-5);
        float[] flipped = v.get(1);
        assertArrayEquals(new float[] {0, -2, -3}, new float[] {flipped[0], flipped[1], flipped[2]}, 1e-6F);
        assertEquals(-Math.sqrt(0.5), flipped[6], 1e-5);
        assertEquals(-Math.sqrt(0.5), flipped[7], 1e-5);
        float[] slanted = v.get(3);
        // The vertex (1, 1, 1) has its x doubled to 2.
        assertEquals(2, slanted[0], 1e-6);
        // The face x + y = 0 becomes x/2 + y = 0, whose unit normal is (1, 2, 0) / sqrt 5.
        assertEquals(1 / Math.sqrt(5), slanted[5], 1e-5);
        assertEquals(2 / Math.sqrt(5), slanted[6], 1e-5);
    }

    @Test
    void boxFacesPointOutward() {
        MeshBuilder m = new MeshBuilder();
        // The assertions below treat (2, 4, 6) as the centre of the box this call builds.
        Mesh.box(m, 1, 2, 3, 2, 4, 6, 0x123456);
        List<float[]> v = vertices(m.finish(null, Attachment.HEAD));
        // Six faces of four vertices each.
        assertEquals(24, v.size());
        for (int quad = 0; quad < 24; quad += 4) {
            float[] a = v.get(quad), b = v.get(quad + 1), c = v.get(quad + 2);
            float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
            float wx = c[0] - a[0], wy = c[1] - a[1], wz = c[2] - a[2];
            // The cross product of the first two edges out of vertex a is the face normal implied
            // by the vertex order.
            float[] cross = {uy * wz - uz * wy, uz * wx - ux * wz, ux * wy - uy * wx};
            for (int i = 0; i < 4; i++) {
                float[] p = v.get(quad + i);
                assertEquals(0x123456, (int) p[8]);
                // The stored normal matches the winding and points away from the centre.
                assertTrue(cross[0] * p[5] + cross[1] * p[6] + cross[2] * p[7] > 0);
                // A positive dot product with the offset from the centre means the normal faces
                // away from the box.
                assertTrue((p[0] - 2) * p[5] + (p[1] - 4) * p[6] + (p[2] - 6) * p[7] > 0);
            }
        }
    }

    @Test
    void wovenBandanaReadsNormalsFromTheNormalSlots() {
        for (WovenBandana bandana : WovenBandana.values()) {
            List<float[]> normals = new ArrayList<>();
            // Only the normal and the red component r are kept for each emitted vertex.
            bandana.draw(0xFFFFFF, (x, y, z, nx, ny, nz, r, g, b) -> normals.add(new float[] {nx, ny, nz, r}));
            assertFalse(normals.isEmpty());
            // Every normal from every bandana variant must have unit length, within 1e-4.
            for (float[] n : normals) assertEquals(1, Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]), 1e-4);
            // The first panel faces forward (-z) with its first shade of 0.54.
            assertEquals(-1, normals.get(0)[2], 1e-5);
            assertEquals(0.54, normals.get(0)[3], 0.01);
        }
    }

    @Test
    void rigidCapeIsOneTexturedBoxInTheSelectedFrame() throws Exception {
        CosmeticState state = new CosmeticState();
        state.localPlayer(this);
        // The pose comes from a local outfit with cape "ember" and rigid "1", plus a motion of all
        // zeros and false flags.
        CosmeticPose pose = state.local(Outfit.local(java.util.Map.of("cape", "ember", "rigid", "1")),
                new ActorMotion(0, 0, 0, 0, false, false, false), 0.3);
        CosmeticMesh mesh = new CosmeticModels().build(Slot.CAPE, pose, 0);
        assertEquals("ember", mesh.texture);
        assertEquals(Attachment.BACK, mesh.attachment);
        List<float[]> v = vertices(mesh);
        // 24 vertices make one box of six quads.
        assertEquals(24, v.size());
        for (float[] p : v) {
            // The cape must stay within the bounds y 0 to 16, z 0 to 1 and |x| at most 5.
            assertTrue(p[1] >= 0 && p[1] <= 16 && p[2] >= 0 && p[2] <= 1 && Math.abs(p[0]) <= 5);
            assertTrue(p[4] >= 0 && p[4] <= 17 / 32F + 1e-6);
            assertEquals(1, p[9]);
        }
    }

    @Test
    void exportedTemplatesLoadBack(@TempDir Path directory) throws Exception {
        LocalCosmeticStore store = new LocalCosmeticStore();
        for (Slot slot : Slot.values()) {
            // Each slot is exported into the same directory. The cape is written as cape.png
            // alone, and every other slot as a .obj and .png named after slot.key.
            LocalTemplates.export(slot, directory);
            if (slot == Slot.CAPE) {
                store.replaceCape(directory.resolve("cape.png"));
                // The exported cape image loads as a single frame.
                assertEquals(1, CustomCape.frames(CustomCape.loadFromDirectory(directory, "cape.png")));
            } else {
                store.replaceModel(slot, directory.resolve(slot.key + ".obj"),
                        directory.resolve(slot.key + ".png"), Attachment.HEAD);
                // Each exported model template loads as one box of 24 vertices.
                assertEquals(24, store.get(slot).mesh.vertices());
            }
        }
        List<String> files = new ArrayList<>();
        try (var list = Files.list(directory)) { list.forEach(f -> files.add(f.getFileName().toString())); }
        Collections.sort(files);
        // The sorted listing must match exactly, so export writes no extra files.
        assertEquals(List.of("cape.png", "face.obj", "face.png", "head.obj", "head.png", "pet.obj", "pet.png",
                "shield.obj", "shield.png", "wings.obj", "wings.png"), files);
    }
}
