/*
 * Stand-in version adapter, not a real one: WorldColorAccess over the stand-in game. The colormap
 * set is the game's loaded resources (a new generation on each reload) and its payloads are read
 * from the resource pack under minecraft:; the climate is the stand-in world's dimension and its
 * biome's temperature and rainfall. The two colours the core hands back are the sky's and the
 * fog's (as its caller uses them); each frame draws with those that are not -1.
 */
package standin.adapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.minecraft.client.renderer.LevelRenderer;
import neutron.spi.port.WorldColorAccess;
import standin.game.Hooks;

final class WorldColorPort extends Port implements WorldColorAccess {
    /** Temperature and rainfall of the stand-in's biomes; others are the plains'. */
    private static final Map<String, float[]> CLIMATES = Map.of("Plains", new float[] {0.8f, 0.4f},
            "Desert", new float[] {2, 0}, "Forest", new float[] {0.7f, 0.8f}, "Taiga", new float[] {0.25f, 0.8f},
            "Snowy Plains", new float[] {0, 0.5f}, "Jungle", new float[] {0.95f, 0.9f}, "Swamp", new float[] {0.8f, 0.9f},
            "Ocean", new float[] {0.5f, 0.5f});
    private int sky = -1, fog = -1;
    private final Hooks view = new Hooks() {
        @Override
        public void levelView(LevelRenderer view) {
            if (sky != -1) view.skyColor = sky;
            if (fog != -1) view.fogColor = fog;
        }
    };

    WorldColorPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object generation() {
        return mc.resources.generation;
    }

    @Override
    public InputStream open(Object generation, String path) throws IOException {
        if (generation != mc.resources.generation) throw new IOException("Resources reloaded since " + generation);
        InputStream in = mc.resources.open("minecraft:" + path);
        if (in == null) throw new FileNotFoundException(path);
        return in;
    }

    @Override
    public Climate climate() {
        if (mc.level == null) return null;
        Dimension dimension = switch (mc.level.dimension) {
            case "minecraft:overworld" -> Dimension.OVERWORLD;
            case "minecraft:the_nether" -> Dimension.NETHER;
            case "minecraft:the_end" -> Dimension.END;
            default -> Dimension.OTHER;
        };
        float[] climate = CLIMATES.getOrDefault(mc.level.biome, CLIMATES.get("Plains"));
        return new Climate(dimension, climate[0], climate[1]);
    }

    @Override
    public void colors(int skyColor, int fogColor) {
        sky = skyColor;
        fog = fogColor;
        mc.hooks.remove(view);
        if (sky != -1 || fog != -1) mc.hooks.add(view);
        say("sky " + color(sky) + ", fog " + color(fog));
    }

    private static String color(int rgb) {
        return rgb == -1 ? "the game's" : String.format("#%06x", rgb);
    }
}
