/*
 * Computes a repeatable texture variant in 0..7 from block position and face, maps a rotate/flip
 * rule code to a bit mask, and rewrites texture keys into namespaced sprite paths. All members are
 * static and keep no state between calls.
 */
package neutron.core.portable.features.render;

/** Procedural natural-texture variant and rule-based mask selection. */
public final class NaturalTextureRules {
    private NaturalTextureRules() {}

    public static int variation(int x, int y, int z, int face) {
        // Each coordinate and the face get their own multiplier, and int overflow simply wraps.
        // The xor-shift and multiply steps spread high bits downward before the final mask keeps
        // the low three bits.
        int hash = x * 73428767 ^ y * 912931 ^ z * 438289 ^ (face * 104729);
        hash ^= hash >>> 16;
        hash *= 0x85ebca6b;
        return (hash ^ (hash >>> 13)) & 7;
    }

    public static int mask(String rule) {
        return switch (rule) {
            // An F suffix adds bit 4 to the base value (4 gives 3, 2 gives 2, bare F gives 4). Any
            // unknown rule gives 0.
            case "4F" -> 7;
            case "4" -> 3;
            case "2F" -> 6;
            case "2" -> 2;
            case "F" -> 4;
            default -> 0;
        };
    }

    /**
     * Normalizes a texture key to a namespaced sprite under the given directory.
     * Returns null for keys that are not valid resource locations.
     */
    public static String sprite(String key, String directory) {
        // Example with directory "block/": key "blocks/stone" has no colon, so the namespace is
        // minecraft. The path is stripped to "stone" and then prefixed, giving
        // "minecraft:block/stone".
        if (!key.matches("([a-z0-9_.-]+:)?[a-z0-9_./-]+")) {
            return null;
        }
        int separator = key.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : key.substring(0, separator);
        String path = key.substring(separator + 1);
        if ("block/".equals(directory) && path.startsWith("blocks/")) {
            path = path.substring(7);
        }
        if ("block/".equals(directory) && "grass_top".equals(path)) {
            path = "grass_block_top";
        }
        if (!path.startsWith(directory)) {
            path = directory + path;
        }
        return namespace + ':' + path;
    }
}
