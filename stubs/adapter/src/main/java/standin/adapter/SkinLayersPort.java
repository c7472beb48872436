/*
 * Stand-in version adapter, not a real one: SkinLayers over the stand-in game. While a source is
 * set, each player entity of a world frame shows its skin's outer layers as the source meshes them:
 * the game's default skin on a wide model with every outer part shown, cut out, at most 0.5 model
 * pixels off the body. The six parts are meshed once and kept until invalidate or a resource
 * reload (each meshing prints its quads per part), and their quads are drawn over the player's
 * figure where the parts hang on the model (y down from the neck, 24 of the model's 32 pixels above
 * the feet), each in its texel's colour.
 */
package standin.adapter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.multiplayer.ClientLevel;
import neutron.spi.port.SkinLayers;
import standin.game.Hooks;

final class SkinLayersPort extends Port implements SkinLayers {
    private static final String SKIN = "minecraft:textures/entity/player/wide/steve.png";
    private static final double MAX_SIZE = 0.5;
    /** Blocks a model pixel, for the 32 pixels of the model in the player's 1.8 blocks. */
    private static final double BLOCKS = 1.8 / 32;
    /** Where each part hangs on the model, in model pixels. */
    private static final Map<Part, float[]> PIVOTS = Map.of(Part.HAT, new float[3], Part.JACKET, new float[3],
            Part.RIGHT_SLEEVE, new float[] {-5, 2, 0}, Part.LEFT_SLEEVE, new float[] {5, 2, 0},
            Part.RIGHT_PANTS, new float[] {-1.9f, 12, 0}, Part.LEFT_PANTS, new float[] {1.9f, 12, 0});
    private Source source;
    /** The meshed parts: x, y, z, u, v of each vertex, four to a quad; null until meshed. */
    private Map<Part, List<float[]>> meshes;
    private BufferedImage skin;
    private Object generation;
    private String meshed = "nothing";
    private final Hooks players = new Hooks() {
        @Override
        public void world(BufferedImage frame, float partialTicks) {
            if (generation != mc.resources.generation) meshes = null;
            for (ClientLevel.Entity entity : mc.level.entities.values()) {
                if (!entity.type.equals("player") || !source.accepts(false, true, MAX_SIZE)) continue;
                if (meshes == null) mesh();
                Graphics2D g = frame.createGraphics();
                draw(g, entity);
                g.dispose();
            }
        }
    };

    SkinLayersPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setSource(Source source) {
        mc.hooks.remove(players);
        this.source = source;
        meshes = null;
        if (source != null) mc.hooks.add(players);
        say(source == null ? "source removed: flat outer layers" : "source set");
    }

    @Override
    public void invalidate() {
        meshes = null;
        say("meshes dropped");
    }

    private void mesh() {
        generation = mc.resources.generation;
        byte[] png;
        try (InputStream in = mc.resources.open(SKIN)) {
            png = in.readAllBytes();
            skin = ImageIO.read(new ByteArrayInputStream(png));
        } catch (IOException unreadable) {
            throw new UncheckedIOException(unreadable);
        }
        meshes = new EnumMap<>(Part.class);
        StringBuilder line = new StringBuilder("mesh " + SKIN + ":");
        int total = 0;
        for (Part part : Part.values()) {
            List<float[]> vertices = new ArrayList<>();
            Geometry geometry = source.mesh(part, png, false, true, false, MAX_SIZE);
            if (geometry != null) {
                geometry.emit((x, y, z, u, v, nx, ny, nz, abgr, lightmap) -> vertices.add(new float[] {x, y, z, u, v}));
            }
            meshes.put(part, vertices);
            line.append(' ').append(part).append(' ').append(vertices.size() / 4);
            total += vertices.size() / 4;
        }
        say(meshed = line.append(", ").append(total).append(" quads").toString());
    }

    @Override
    public String state() {
        return "source " + (source == null ? "none" : "set") + ", last " + meshed;
    }

    private void draw(Graphics2D g, ClientLevel.Entity entity) {
        List<Object[]> quads = new ArrayList<>();
        for (Map.Entry<Part, List<float[]>> part : meshes.entrySet()) {
            float[] pivot = PIVOTS.get(part.getKey());
            List<float[]> vertices = part.getValue();
            next:
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                Polygon polygon = new Polygon();
                double depth = 0;
                for (float[] v : vertices.subList(i, i + 4)) {
                    double[] at = mc.project(entity.x + (pivot[0] + v[0]) * BLOCKS, entity.y + (24 - pivot[1] - v[1]) * BLOCKS,
                            entity.z + (pivot[2] + v[2]) * BLOCKS);
                    if (at == null) continue next;
                    polygon.addPoint((int) Math.round(at[0]), (int) Math.round(at[1]));
                    depth += at[2];
                }
                float[] texel = vertices.get(i);
                int rgb = skin.getRGB(Math.min(skin.getWidth() - 1, (int) (texel[3] * skin.getWidth())),
                        Math.min(skin.getHeight() - 1, (int) (texel[4] * skin.getHeight())));
                quads.add(new Object[] {depth, polygon, new Color(rgb | 0xFF000000)});
            }
        }
        quads.sort(Comparator.comparingDouble((Object[] q) -> (double) q[0]).reversed());
        for (Object[] quad : quads) {
            g.setColor((Color) quad[2]);
            g.fillPolygon((Polygon) quad[1]);
        }
    }
}
