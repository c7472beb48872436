/*
 * Stand-in, not the real game: draws the world of a frame over the sky and ground the game filled,
 * seen from the game's camera (Minecraft.project): the fog over the ground, the clouds (a pale grey
 * band in the sky), the terrain (the chunk mesh: one quad for each block face that borders air, lit
 * by block and sky light and built again when blocks change or the mesh is marked dirty), the
 * entities' shadows and the particles, far ones first; far things fade into the fog. The game draws
 * the entities over it. Fog is linear from fogStart to fogEnd blocks, per medium: DISTANCE 172.8 to
 * 192 (render distance 12 chunks), DIMENSION in the Nether, WATER, LAVA or POWDER_SNOW where the
 * eyes are in it, BLINDNESS and DARKNESS under those effects; its colour is the sky's. Before
 * drawing, the hooks may change this view (levelView). Each tick the particle engine adds the
 * level's particleRate particles three blocks ahead of the player, each as the hooks admit it, and
 * drops them after a second.
 */
package net.minecraft.client.renderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import standin.game.Hooks;
import standin.game.Terrain;

public class LevelRenderer {
    /** The step to the neighbour on each side, in the game's order: down, up, north, south, west, east. */
    public static final int[][] SIDES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** The corners of each side's face from the block's lowest corner, and the side's shade. */
    private static final int[][][] CORNERS = {
        {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}}, {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
        {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}}, {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
        {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}}, {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}}};
    private static final float[] SHADE = {0.5f, 1, 0.8f, 0.8f, 0.6f, 0.6f};
    private static final double EYE = 1.62;
    private double focal;
    private final Minecraft mc;
    private final Random random = new Random(1);
    /** The game's options: clouds 0 off, 1 fast, 2 fancy; entity shadows, view bobbing, held item tooltips, alternate blocks. */
    public int cloudsOption = 2;
    public boolean shadowsOption = true, bobbingOption = true, tooltipsOption = true, alternateBlocksOption = true;
    /** This frame's view, from the options and the world, as the hooks left it; sky colour -1 is the game's own. */
    public int clouds, skyColor, fogColor;
    public boolean shadows, bobbing, tooltips, alternateBlocks;
    public String fogMedium;
    public float fogStart, fogEnd;
    /** The chunk mesh and how many times it was built. */
    public final List<Quad> mesh = new ArrayList<>();
    public int builds;
    public boolean dirty = true;
    private ClientLevel built;
    private int builtChanges;
    /** The particles alive: x, y, z and age in ticks. */
    public final List<double[]> particles = new ArrayList<>();

    public LevelRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** One terrain quad: its sprite and orientation, its block and side, and its light (block << 4 | sky << 20). */
    public static final class Quad {
        public final int x, y, z, side;
        public String texture;
        public int orientation, light;

        Quad(int x, int y, int z, int side, String texture, int light) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.side = side;
            this.texture = texture;
            this.light = light;
        }
    }

    public void tick() {
        particles.removeIf(particle -> ++particle[3] > 20);
        LocalPlayer p = mc.player;
        double yaw = Math.toRadians(p.yaw);
        for (int i = 0; i < mc.level.particleRate; i++) {
            if (!mc.hooks.stream().allMatch(Hooks::admitParticle)) continue;
            particles.add(new double[] {p.x - Math.sin(yaw) * 3 + random.nextGaussian() * 0.6,
                    p.y + 1 + random.nextDouble(), p.z + Math.cos(yaw) * 3 + random.nextGaussian() * 0.6, 0});
        }
    }

    /** How much of the fog covers what lies that far away, 0 to 1. */
    public float fog(double distance) {
        if (distance <= fogStart) return 0;
        return fogEnd <= fogStart ? 1 : (float) Math.min(1, (distance - fogStart) / (fogEnd - fogStart));
    }

    /** Draws the world of a frame; light is the world's light, 0 to 1. */
    public void render(BufferedImage image, Graphics2D graphics, float light) {
        ClientLevel level = mc.level;
        LocalPlayer p = mc.player;
        int width = image.getWidth(), height = image.getHeight();
        focal = height / 2.0 / Math.tan(Math.toRadians(mc.renderer.fov) / 2);
        clouds = cloudsOption;
        shadows = shadowsOption;
        bobbing = bobbingOption;
        tooltips = tooltipsOption;
        alternateBlocks = alternateBlocksOption;
        skyColor = fogColor = -1;
        fog(level, p);
        for (Hooks hook : mc.hooks) hook.levelView(this);
        Graphics2D g = (Graphics2D) graphics.create();
        int horizon = height / 2;
        if (skyColor != -1) {
            g.setColor(new Color(skyColor));
            g.fillRect(0, 0, width, horizon);
        }
        int fogRgb = fogColor != -1 ? fogColor : image.getRGB(0, horizon - 1) & 0xFFFFFF;
        for (int row = horizon; row < height; row++) {
            float f = fog(EYE * focal / (row - horizon + 0.5));
            if (f <= 0) continue;
            g.setColor(new Color(fogRgb | Math.round(255 * f) << 24, true));
            g.fillRect(0, row, width, 1);
        }
        if (clouds > 0 && level.dimension.equals("minecraft:overworld")) {
            g.setColor(new Color(scale(0xB0B8C4, light) | 0xD8000000, true));
            g.fillRect(0, horizon - 70, width, 10);
            if (clouds == 2) {
                g.setColor(new Color(scale(0x9098A4, light) | 0xC0000000, true));
                g.fillRect(0, horizon - 60, width, 3);
            }
        }
        if (dirty || built != level || builtChanges != level.terrain.changes) build(level);
        List<Drawn> drawn = new ArrayList<>();
        for (Quad quad : mesh) face(quad, light, fogRgb, drawn);
        for (ClientLevel.Entity entity : level.entities.values()) if (shadows) shadow(entity, drawn);
        for (double[] particle : particles) {
            double[] at = mc.project(particle[0], particle[1], particle[2]);
            if (at != null) drawn.add(new Drawn(at[2], out -> {
                out.setColor(new Color(mix(0xE0E0E0, fogRgb, fog(at[2]))));
                out.fillRect((int) at[0] - 1, (int) at[1] - 1, 3, 3);
            }));
        }
        drawn.sort(Comparator.comparingDouble((Drawn d) -> d.depth).reversed());
        for (Drawn d : drawn) d.draw.accept(g);
        g.dispose();
    }

    private void fog(ClientLevel level, LocalPlayer p) {
        fogMedium = "DISTANCE";
        fogStart = 172.8f;
        fogEnd = 192;
        if (level.dimension.equals("minecraft:the_nether")) set("DIMENSION", 9.6f, 96);
        if (p.fluid.equals("water")) set("WATER", 0, 24);
        if (p.fluid.equals("lava")) set("LAVA", 0.25f, 1);
        if (p.fluid.equals("powder_snow")) set("POWDER_SNOW", 0, 2);
        if (mc.renderer.level("darkness") > 0) set("DARKNESS", 0, 15);
        if (mc.renderer.level("blindness") > 0) set("BLINDNESS", 0, 5);
    }

    private void set(String medium, float start, float end) {
        fogMedium = medium;
        fogStart = start;
        fogEnd = end;
    }

    /** Builds the chunk mesh of the placed blocks (the flat ground is the game's ground); the hooks see each quad. */
    private void build(ClientLevel level) {
        mesh.clear();
        Terrain terrain = level.terrain;
        for (Map.Entry<Terrain.Pos, String> block : terrain.placed().entrySet()) {
            int x = block.getKey().x(), y = block.getKey().y(), z = block.getKey().z();
            if (block.getValue().equals(Terrain.AIR)) continue;
            for (int side = 0; side < 6; side++) {
                int nx = x + SIDES[side][0], ny = y + SIDES[side][1], nz = z + SIDES[side][2];
                if (!terrain.air(nx, ny, nz)) continue;
                Quad quad = new Quad(x, y, z, side, texture(terrain, block.getValue(), x, y, z, side),
                        terrain.blockLight(nx, ny, nz) << 4 | terrain.skyLight(nx, ny, nz) << 20);
                for (Hooks hook : mc.hooks) hook.quad(quad);
                mesh.add(quad);
            }
        }
        built = level;
        builtChanges = terrain.changes;
        dirty = false;
        builds++;
    }

    /** The sprite of a block's side: grass has its own top, bottom and (snowy) sides, other blocks one sprite. */
    private static String texture(Terrain terrain, String block, int x, int y, int z, int side) {
        int colon = block.indexOf(':');
        String sprite = block.substring(0, colon + 1) + "block/" + block.substring(colon + 1);
        if (!block.equals("minecraft:grass_block")) return sprite;
        if (side == 0) return "minecraft:block/dirt";
        if (side == 1) return "minecraft:block/grass_block_top";
        String above = terrain.block(x, y + 1, z);
        return above.equals("minecraft:snow") || above.equals("minecraft:snow_block")
                ? "minecraft:block/grass_block_snow" : "minecraft:block/grass_block_side_overlay";
    }

    /** A face drawn when it turns towards the camera: its corners, seen from outside, wind the same way on the frame. */
    private void face(Quad quad, float light, int fogRgb, List<Drawn> drawn) {
        double[][] at = new double[4][];
        double depth = 0, winding = 0;
        for (int i = 0; i < 4; i++) {
            int[] corner = CORNERS[quad.side][i];
            at[i] = mc.project(quad.x + corner[0], quad.y + corner[1], quad.z + corner[2]);
            if (at[i] == null) return;
            depth += at[i][2] / 4;
        }
        Polygon polygon = new Polygon();
        for (int i = 0; i < 4; i++) {
            winding += at[i][0] * at[(i + 1) % 4][1] - at[(i + 1) % 4][0] * at[i][1];
            polygon.addPoint((int) Math.round(at[i][0]), (int) Math.round(at[i][1]));
        }
        if (winding >= 0) return;
        float bright = Math.max((quad.light & 0xFF) / 240f, (quad.light >>> 20 & 15) / 15f * light);
        float shade = SHADE[quad.side] * Math.max(0.05f, bright) * (1 - 0.08f * (quad.orientation & 3));
        int rgb = mix(scale(mc.resources.color(quad.texture), shade), fogRgb, fog(depth));
        drawn.add(new Drawn(depth, g -> {
            g.setColor(new Color(rgb));
            g.fillPolygon(polygon);
        }));
    }

    /** The shadow under an entity, a dark disc of 0.5 blocks. */
    private void shadow(ClientLevel.Entity entity, List<Drawn> drawn) {
        double[] feet = mc.project(entity.x, entity.y, entity.z);
        if (feet == null) return;
        double half = 0.5 * focal / feet[2];
        drawn.add(new Drawn(feet[2], g -> {
            g.setColor(new Color(0x60000000, true));
            g.fillOval((int) (feet[0] - half), (int) (feet[1] - half * 0.25), (int) (2 * half), (int) (half * 0.5));
        }));
    }

    private static int scale(int rgb, float by) {
        return Math.min(255, Math.round((rgb >> 16 & 255) * by)) << 16 | Math.min(255, Math.round((rgb >> 8 & 255) * by)) << 8
                | Math.min(255, Math.round((rgb & 255) * by));
    }

    private static int mix(int rgb, int toward, float amount) {
        int mixed = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            mixed |= Math.round((rgb >> shift & 255) * (1 - amount) + (toward >> shift & 255) * amount) << shift;
        }
        return mixed;
    }

    /** Something to draw, farthest first. */
    private record Drawn(double depth, java.util.function.Consumer<Graphics2D> draw) {
    }
}
