/*
 * Stand-in, not the real game: the resources the game loads, its own (assets/ in the game jar, only
 * the default player skin) and over them those of the applied resource packs (Minecraft.packs: the
 * server's on top, then the selected ones, the last selected first), each read from its folder
 * GAME_DIRECTORY/resourcepacks/ID/assets/NAMESPACE/PATH. reload (console: reload) loads them again
 * under a new generation token. A sprite draws in one colour: the average of its PNG in a pack,
 * else the game's own colour for it; a sprite stitched into the atlas under a new name takes the
 * colour of the pack file it was stitched from.
 */
package net.minecraft.server.packs.resources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import standin.game.Pack;

public class ResourceManager {
    /** The game's own sprite colours; others get one made from their name. */
    private static final Map<String, Integer> COLORS = Map.ofEntries(
            Map.entry("minecraft:block/grass_block_top", 0x7CBD4B),
            Map.entry("minecraft:block/grass_block_side_overlay", 0x8A7045),
            Map.entry("minecraft:block/grass_block_snow", 0xDDE6E8), Map.entry("minecraft:block/snow", 0xF4FAFA),
            Map.entry("minecraft:block/snow_block", 0xF4FAFA), Map.entry("minecraft:block/dirt", 0x866043),
            Map.entry("minecraft:block/stone", 0x7D7D7D), Map.entry("minecraft:block/cobblestone", 0x6E6E6E),
            Map.entry("minecraft:block/sand", 0xDBD3A0), Map.entry("minecraft:block/glass", 0xBFDDE6),
            Map.entry("minecraft:block/torch", 0xFFD25A), Map.entry("minecraft:block/glowstone", 0xF0C86E));
    private final Minecraft mc;
    /** A new token on every reload. */
    public Object generation = new Object();
    /** Sprites stitched into the block atlas besides the game's, with the resource each was read from. */
    private final Map<String, String> stitched = new HashMap<>();
    private final Map<String, Integer> colors = new HashMap<>();

    public ResourceManager(Minecraft mc) {
        this.mc = mc;
    }

    public void reload() {
        generation = new Object();
        colors.clear();
        mc.levelRenderer.dirty = true;
        System.out.println("[Game] resources reloaded with packs " + folders());
    }

    /** Stitches the block atlas again with these sprites besides the game's, each read from its resource. */
    public void stitch(Map<String, String> sprites) {
        stitched.clear();
        stitched.putAll(sprites);
        colors.clear();
        mc.levelRenderer.dirty = true;
    }

    /** The folders of the applied packs, the top one first. */
    public List<Path> folders() {
        return mc.packs.stream().filter(pack -> pack.selected || pack.server)
                .sorted(Comparator.comparing((Pack pack) -> !pack.server).thenComparing(pack -> -pack.selectedAt))
                .map(pack -> mc.gameDirectory.toPath().resolve("resourcepacks").resolve(pack.id))
                .filter(Files::isDirectory).toList();
    }

    /** The top pack's file of a resource NAMESPACE:PATH, or null when no pack has it. */
    public Path file(String id) {
        int colon = id.indexOf(':');
        for (Path folder : folders()) {
            Path file = folder.resolve("assets").resolve(colon < 0 ? "minecraft" : id.substring(0, colon))
                    .resolve(id.substring(colon + 1));
            if (Files.isRegularFile(file)) return file;
        }
        return null;
    }

    /** A resource's bytes from the pack, else the game's own, or null when neither has it. */
    public InputStream open(String id) throws IOException {
        Path file = file(id);
        int colon = id.indexOf(':');
        return file != null ? Files.newInputStream(file) : ResourceManager.class.getResourceAsStream("/assets/"
                + (colon < 0 ? "minecraft" : id.substring(0, colon)) + "/" + id.substring(colon + 1));
    }

    /** The packs' resources under a folder, as NAMESPACE:PATH. */
    public List<String> list(String prefix) throws IOException {
        List<String> found = new ArrayList<>();
        for (Path pack : folders()) {
            Path assets = pack.resolve("assets");
            if (Files.isDirectory(assets)) list(assets, prefix, found);
        }
        return found;
    }

    private static void list(Path assets, String prefix, List<String> found) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                Path folder = namespace.resolve(prefix);
                if (!Files.isDirectory(folder)) continue;
                try (Stream<Path> files = Files.walk(folder)) {
                    files.filter(Files::isRegularFile).map(file -> namespace.getFileName() + ":"
                            + namespace.relativize(file).toString().replace('\\', '/'))
                            .filter(id -> !found.contains(id)).forEach(found::add);
                }
            }
        }
    }

    /** The RGB colour a sprite draws in. */
    public int color(String sprite) {
        return colors.computeIfAbsent(sprite, name -> {
            int colon = name.indexOf(':');
            String source = stitched.getOrDefault(name,
                    name.substring(0, colon + 1) + "textures/" + name.substring(colon + 1) + ".png");
            try (InputStream in = open(source)) {
                BufferedImage image = in == null ? null : ImageIO.read(in);
                if (image != null) return average(image);
            } catch (IOException unreadable) {
            }
            return COLORS.getOrDefault(name, name.hashCode() & 0x7F7F7F | 0x404040);
        });
    }

    private static int average(BufferedImage image) {
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int argb = image.getRGB(x, y);
                if (argb >>> 24 == 0) continue;
                r += argb >> 16 & 255;
                g += argb >> 8 & 255;
                b += argb & 255;
                n++;
            }
        }
        return n == 0 ? 0 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }
}
