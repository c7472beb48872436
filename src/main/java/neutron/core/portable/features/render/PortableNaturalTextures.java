/*
 * Applies the same per-block variation through a TerrainQuadAccess port. When the port's atlas
 * generation object changes, tick rebuilds a map from sprite name to mask and binds a replacement
 * function under OWNER. The rules come from natural.properties (checking the optifine location and
 * then the mcpatcher one) or from a built-in default set. The function returns a shared
 * Replacement for the chosen index. disable unbinds it.
 */
package neutron.core.portable.features.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import neutron.spi.port.TerrainQuadAccess;

/** Deterministic per-block face variants exposed to the terrain meshing seam. */
final class PortableNaturalTextures extends RenderFeature {
    private static final String OWNER = "Natural Textures";
    /**
     * Holds indices 0 to 7, so a lookup relies on masks no greater than 7.
     */
    private static final TerrainQuadAccess.Replacement[] VARIANTS =
            new TerrainQuadAccess.Replacement[8];

    private final TerrainQuadAccess port;
    private Object generation;

    static {
        // Index zero stays null: no replacement for that variant.
        for (int index = 1; index < VARIANTS.length; index++) {
            VARIANTS[index] = new TerrainQuadAccess.Replacement(null, index);
        }
    }

    PortableNaturalTextures(TerrainQuadAccess port) {
        super(OWNER, new Class<?>[] {TerrainQuadAccess.class});
        this.port = port;
    }

    @Override
    public void enable() {
        tick();
    }

    @Override
    public void tick() {
        Object atlas = port.atlasGeneration();
        // The generation is compared by identity, so the rules are rebuilt once per atlas object.
        if (atlas == generation) return;
        generation = atlas;
        // A null atlas gives empty rules, which binds null and turns variation off.
        Map<String, Integer> rules = atlas == null ? new HashMap<>() : rules();
        // The lambda captures this map, and the map is replaced whole on the next generation
        // change.
        port.bind(OWNER, rules.isEmpty() ? null : face -> {
            Integer mask = rules.get(face.texture());
            if (mask == null) return null;
            int index = NaturalTextureRules.variation(
                    face.x(), face.y(), face.z(), face.side()) & mask;
            // For example, with mask 3 and variation 6, the index is 2, which selects VARIANTS[2].
            // Index 0 gives null, meaning the face is not replaced.
            return VARIANTS[index];
        });
    }

    @Override
    public void disable() {
        // Resetting the generation makes the next enable rebind even when the atlas is unchanged.
        generation = null;
        port.bind(OWNER, null);
    }

    private Map<String, Integer> rules() {
        Properties data;
        try {
            data = read("minecraft:optifine/natural.properties");
            if (data == null) {
                data = read("minecraft:mcpatcher/natural.properties");
            }
        } catch (IOException | IllegalArgumentException ignored) {
            // A read or parse failure gives empty rules, so no function is bound.
            return new HashMap<>();
        }
        Map<String, Integer> rules = new HashMap<>();
        // With neither file present, each of the seven textures gets mask 3, but only if
        // port.vanilla returns true for it.
        if (data == null) {
            for (String name : new String[] {
                    "dirt", "coarse_dirt", "sand", "red_sand",
                    "gravel", "snow", "grass_block_top"}) {
                if (port.vanilla("minecraft:textures/block/" + name + ".png")) {
                    rules.put("minecraft:block/" + name, 3);
                }
            }
            return rules;
        }
        for (String key : data.stringPropertyNames()) {
            String sprite = NaturalTextureRules.sprite(key, "block/");
            int mask = NaturalTextureRules.mask(data.getProperty(key).trim());
            // Keys with no resolvable sprite, or with a zero mask, are dropped.
            if (sprite != null && mask != 0) rules.put(sprite, mask);
        }
        return rules;
    }

    private Properties read(String resource) throws IOException {
        try (InputStream input = port.open(resource)) {
            if (input == null) return null;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                // Total input is capped at 65536 bytes. The check runs before writing, so the
                // buffer never exceeds the cap.
                if (count > 65536 - data.size()) {
                    throw new IOException("Oversized natural.properties");
                }
                data.write(buffer, 0, count);
            }
            Properties properties = new Properties();
            // Properties.load on an InputStream decodes the bytes as ISO 8859-1.
            properties.load(new ByteArrayInputStream(data.toByteArray()));
            return properties;
        }
    }
}
