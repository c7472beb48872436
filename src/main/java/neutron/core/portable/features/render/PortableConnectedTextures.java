/*
 * Turns connected-texture rule files from resource packs into per-face tile replacements for
 * terrain quads. When the atlas asks for resources, read parses every rule, sorts the rules by
 * pack priority and then by weight, and admits them in that order until a sprite or pixel budget
 * runs out. It returns the sprites the atlas should stitch and publishes a new Index. The terrain
 * hook then calls Index.select for each face. The volatile index and loadToken fields are what tie
 * an asynchronous load to the enable call that started it.
 */
package neutron.core.portable.features.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.TerrainQuadAccess;

/** Classic CTM selection from MCPatcher and OptiFine resource pack rules. */
final class PortableConnectedTextures extends RenderFeature {
    private static final String OWNER = "Connected Textures";
    private static final long PNG = 0x89504E470D0A1A0AL;
    private static final int IHDR = 0x49484452;

    private final TerrainQuadAccess terrain;
    private final CtmAtlasAccess atlas;
    /**
     * The terrain lambdas dereference this field on every call, so assigning a new Index takes
     * effect immediately without rebinding.
     */
    private volatile Index index = new Index();
    /**
     * Identifies the current enable cycle; a load started under an older token must not publish
     * its result.
     */
    private volatile Object loadToken;
    private Object generation;

    PortableConnectedTextures(TerrainQuadAccess terrain, CtmAtlasAccess atlas) {
        super(OWNER, new Class<?>[]{TerrainQuadAccess.class, CtmAtlasAccess.class});
        this.terrain = terrain;
        this.atlas = atlas;
    }

    @Override public void enable() {
        // A fresh token per enable means a load begun before a disable and re-enable fails the
        // token check in read.
        Object token = new Object();
        this.loadToken = token;
        atlas.bind(resources -> read(resources, token));
        terrain.bind(OWNER, face -> index.select(face));
    }

    @Override public void tick() {
        Object next = terrain.atlasGeneration();
        // Generations are compared by identity, so the hook is rebound only when the terrain
        // reports a different generation object.
        if (next != generation) {
            generation = next;
            terrain.bind(OWNER, face -> index.select(face));
        }
    }

    @Override public void disable() {
        loadToken = null;
        index = new Index();
        generation = null;
        terrain.bind(OWNER, null);
        atlas.bind(null);
    }

    private Map<String, String> read(CtmAtlasAccess.Resources resources, Object token) {
        Map<String, String> sprites = new LinkedHashMap<>();
        Map<String, Integer> sizes = new HashMap<>();
        Index next = new Index();
        // The TreeSet merges both directories, drops duplicates and visits paths in sorted order.
        TreeSet<String> paths = new TreeSet<>(resources.list("mcpatcher/ctm"));
        paths.addAll(resources.list("optifine/ctm"));
        // With more than 1024 listed paths nothing is stitched, and the current index is left in
        // place.
        if (paths.size() > 1024) return Collections.emptyMap();
        List<Entry> rules = new ArrayList<>();
        for (String path : paths) {
            if (!path.startsWith("minecraft:") || !path.endsWith(".properties")) continue;
            try (InputStream input = resources.open(path)) {
                if (input == null) continue;
                CtmPackRule rule = new CtmPackRule(CtmPackRule.path(path), properties(input),
                        PortableConnectedTextures::legacyBlock);
                rules.add(new Entry(rule, resources.priority(path)));
            } catch (IOException | IllegalArgumentException ignored) {
            }
        }
        // Entries are ordered by highest pack priority, then highest weight. Index keeps this
        // order, and matching returns the first hit, so the earliest entry wins.
        rules.sort(Comparator.comparingInt((Entry e) -> e.priority).reversed()
                .thenComparing(Comparator.comparingInt((Entry e) -> e.rule.weight).reversed()));
        int totalPixels = 0;
        for (Entry entry : rules) {
            Map<String, String> pending = new LinkedHashMap<>();
            int area = 0;
            // Each tile slot is filled even when its sprite is already queued, so rules that share
            // an image still get valid replacements.
            for (int i = 0; i < entry.rule.resources.length; i++) {
                String file = entry.rule.resources[i];
                String sprite = "neutron_ctm:" + CtmPackRule.domain(file) + "/"
                        + CtmPackRule.withoutPng(CtmPackRule.path(file));
                entry.tiles[i] = new TerrainQuadAccess.Replacement(sprite, 0);
                if (sprites.containsKey(sprite) || pending.containsKey(sprite)) continue;
                // Image sizes are cached per file, so an image shared by several rules is opened
                // only once.
                int pixels = sizes.computeIfAbsent(file, path -> pixels(resources, path));
                // A single unreadable tile rejects the whole rule, so a rule is never admitted
                // with a tile that has no sprite.
                if (pixels <= 0) { area = -1; break; }
                area += pixels;
                pending.put(sprite, file);
            }
            // A rule is admitted only if its new sprites fit in the remaining budgets. For
            // example, three new 16x16 tiles need 768 pixels and three sprite slots; if they do
            // not fit, the rule is skipped and later, smaller rules can still be admitted.
            if (area < 0 || area > 4194304 - totalPixels
                    || pending.size() > 1024 - sprites.size()) continue;
            totalPixels += area;
            sprites.putAll(pending);
            next.add(entry);
        }
        // If the feature was disabled or re-enabled during this load, the load returns no sprites
        // and leaves index untouched.
        if (loadToken != token) return Collections.emptyMap();
        index = next;
        return sprites;
    }

    private static Properties properties(InputStream input) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int size;
        while ((size = input.read(buffer)) != -1) {
            // The check runs before each write, so the buffer never grows past 8192 bytes, even
            // for a stream with no end.
            if (size > 8192 - data.size()) throw new IOException("CTM rule exceeds 8 KiB");
            data.write(buffer, 0, size);
        }
        Properties values = new Properties();
        values.load(new ByteArrayInputStream(data.toByteArray()));
        return values;
    }

    private static int pixels(CtmAtlasAccess.Resources resources, String path) {
        try (InputStream input = resources.open(path)) {
            if (input == null) return 0;
            DataInputStream stream = new DataInputStream(input);
            // Returns 0 unless the stream opens with the PNG signature followed by a 13-byte IHDR
            // header; a file that is too short reaches the same result through IOException.
            if (stream.readLong() != PNG || stream.readInt() != 13 || stream.readInt() != IHDR) return 0;
            int width = stream.readInt(), height = stream.readInt();
            // Accepts tiles up to 1024 wide whose height is a whole multiple of the width, up to
            // 4096. A 16x64 image gives 1024 pixels, while 16x24 gives 0.
            return width > 0 && width <= 1024 && height >= width
                    && height <= 4096
                    && height % width == 0 ? width * height : 0;
        } catch (IOException invalid) {
            return 0;
        }
    }

    private static String legacyBlock(int id) {
        // Ids not listed here map to null.
        return switch (id) {
            case 1 -> "minecraft:stone";
            case 2 -> "minecraft:grass_block";
            case 3 -> "minecraft:dirt";
            case 4 -> "minecraft:cobblestone";
            case 12 -> "minecraft:sand";
            case 20 -> "minecraft:glass";
            case 79 -> "minecraft:ice";
            case 80 -> "minecraft:snow_block";
            case 102 -> "minecraft:glass_pane";
            case 174 -> "minecraft:packed_ice";
            default -> null;
        };
    }

    private static String modernSprite(String value) {
        return value.replace(":blocks/", ":block/");
    }

    private static final class Entry {
        final CtmPackRule rule;
        final int priority;
        final TerrainQuadAccess.Replacement[] tiles;
        Entry(CtmPackRule rule, int priority) {
            this.rule = rule;
            this.priority = priority;
            tiles = new TerrainQuadAccess.Replacement[rule.resources.length];
        }
    }

    private static final class Index {
        private final Map<String, List<Entry>> textures = new HashMap<>();
        private final Map<String, List<Entry>> blocks = new HashMap<>();

        void add(Entry entry) {
            // A rule that names sprites is filed under each sprite after modernSprite rewriting;
            // only rules without sprites are filed by block.
            if (entry.rule.sprites.isEmpty()) {
                for (String block : entry.rule.blocks) {
                    blocks.computeIfAbsent(block, unused -> new ArrayList<>()).add(entry);
                }
            } else for (String sprite : entry.rule.sprites) {
                textures.computeIfAbsent(PortableConnectedTextures.modernSprite(sprite),
                        unused -> new ArrayList<>()).add(entry);
            }
        }

        TerrainQuadAccess.Replacement select(TerrainQuadAccess.Face face) {
            int side = face.side();
            if (side < 0 || side >= 6) return null;
            List<Entry> byTexture = textures.get(face.texture());
            // Skips reading neighbours when no rule matches this texture and there are no block
            // rules at all.
            if (byTexture == null && blocks.isEmpty()) return null;
            String block = face.block(0, 0, 0);
            int height = face.y();
            Entry entry = matching(byTexture, block, side, height);
            Entry byBlock = matching(blocks.get(block), block, side, height);
            // A block rule replaces the texture match only when its priority is strictly higher,
            // so on a tie the texture rule wins.
            if (entry == null || byBlock != null && byBlock.priority > entry.priority) entry = byBlock;
            if (entry == null) return null;
            int mask = 0;
            if (entry.rule.needsNeighbors()) {
                // Each of the eight neighbour positions that holds the same block as this face
                // sets one bit, giving the mask that rule.index uses to pick a tile.
                for (int bit = 0; bit < 8; bit++)
                    if (block.equals(face.block(CtmPackRule.offset(side, bit, 0),
                            CtmPackRule.offset(side, bit, 1), CtmPackRule.offset(side, bit, 2))))
                        mask |= 1 << bit;
            }
            return entry.tiles[entry.rule.index(side, mask, face.x(), height, face.z())];
        }

        private static Entry matching(List<Entry> entries, String block, int face, int y) {
            if (entries == null) return null;
            for (Entry entry : entries) {
                CtmPackRule rule = entry.rule;
                // Bit face of rule.faces must be set, y must lie within minY to maxY inclusive,
                // and an empty block list accepts any block.
                if ((rule.faces & (1 << face)) != 0 && y >= rule.minY && y <= rule.maxY
                        && (rule.blocks.isEmpty() || rule.blocks.contains(block))) return entry;
            }
            return null;
        }
    }
}
