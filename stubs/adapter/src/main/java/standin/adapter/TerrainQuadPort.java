/*
 * Stand-in version adapter, not a real one: TerrainQuadAccess over the stand-in game's chunk mesh.
 * Each bound rule (by the owner that binds it) sees every quad as the mesh is built, in the order
 * the rules were bound; the first to answer gives the quad its texture (null keeps the quad's) and
 * orientation. Binding builds the mesh again, and each build with a rule bound prints how many
 * quads each owner replaced. Resources are the game's loaded ones; a texture is vanilla when the
 * resource pack does not replace it.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.renderer.LevelRenderer;
import neutron.spi.port.TerrainQuadAccess;
import standin.game.Hooks;

final class TerrainQuadPort extends Port implements TerrainQuadAccess {
    private final Map<String, Rule> rules = new LinkedHashMap<>();
    private final Map<String, Integer> replaced = new TreeMap<>();
    private int quads, builds;
    private final Hooks mesh = new Hooks() {
        @Override
        public void quad(LevelRenderer.Quad quad) {
            quads++;
            Face face = new Face() {
                @Override public String texture() { return quad.texture; }
                @Override public int x() { return quad.x; }
                @Override public int y() { return quad.y; }
                @Override public int z() { return quad.z; }
                @Override public int side() { return quad.side; }
                @Override public String block(int dx, int dy, int dz) { return mc.level.terrain.block(quad.x + dx, quad.y + dy, quad.z + dz); }
            };
            for (Map.Entry<String, Rule> rule : rules.entrySet()) {
                Replacement replacement = rule.getValue().select(face);
                if (replacement == null) continue;
                if (replacement.texture != null) quad.texture = replacement.texture;
                quad.orientation = replacement.orientation;
                replaced.merge(rule.getKey(), 1, Integer::sum);
                return;
            }
        }

        @Override
        public void world(BufferedImage frame, float partialTicks) {
            if (mc.levelRenderer.builds == builds) return;
            builds = mc.levelRenderer.builds;
            say("mesh built: " + quads + " quads, replaced " + replaced);
            quads = 0;
            replaced.clear();
        }
    };

    TerrainQuadPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void bind(String owner, Rule rule) {
        if (rule == null && rules.remove(owner) == null) return;
        if (rule != null) rules.put(owner, rule);
        mc.hooks.remove(mesh);
        if (!rules.isEmpty()) mc.hooks.add(mesh);
        mc.levelRenderer.dirty = true;
        say((rule == null ? "unbind " : "bind ") + owner);
    }

    @Override
    public Object atlasGeneration() {
        return mc.resources.generation;
    }

    @Override
    public InputStream open(String resource) throws IOException {
        return mc.resources.open(resource);
    }

    @Override
    public boolean vanilla(String texture) {
        return mc.resources.file(texture) == null;
    }
}
