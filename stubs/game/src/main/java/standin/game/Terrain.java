/*
 * Stand-in, not the real game: the blocks of the stand-in world. The ground is flat: dirt from the
 * world's bottom (MIN_Y) up to GROUND, grass on top, air above; the console's "block" command places
 * or removes blocks over it. Light comes from the blocks: skylight is 15 where no opaque block
 * stands above in the column and 0 below one, and block light falls by one a block (counted along
 * the axes) from each light-emitting block.
 */
package standin.game;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class Terrain {
    public static final int MIN_Y = -64, HEIGHT = 384, GROUND = 63;
    public static final String AIR = "minecraft:air";
    private static final Map<String, Integer> LUMINANCE = Map.of("minecraft:torch", 14, "minecraft:lantern", 15,
            "minecraft:glowstone", 15, "minecraft:sea_lantern", 15);
    /** Blocks that are neither air nor full opaque cubes. */
    private static final Set<String> SEE_THROUGH = Set.of("minecraft:torch", "minecraft:lantern", "minecraft:glass");

    private final Map<Pos, String> placed = new HashMap<>();
    /** Blocks placed so far, so a reader can tell that the terrain changed. */
    public int changes;

    private record Pos(int x, int y, int z) {
    }

    public String block(int x, int y, int z) {
        String id = placed.get(new Pos(x, y, z));
        if (id != null) return id;
        return y < MIN_Y || y > GROUND ? AIR : y == GROUND ? "minecraft:grass_block" : "minecraft:dirt";
    }

    /** Places a block; "minecraft:air" digs one out. */
    public void set(int x, int y, int z, String id) {
        placed.put(new Pos(x, y, z), id);
        changes++;
    }

    public boolean air(int x, int y, int z) {
        return block(x, y, z).equals(AIR);
    }

    /** A full opaque cube: a floor mobs stand on, and it shades skylight. */
    public boolean solid(int x, int y, int z) {
        String id = block(x, y, z);
        return !id.equals(AIR) && !SEE_THROUGH.contains(id);
    }

    public int skyLight(int x, int y, int z) {
        for (int above = y + 1; above <= GROUND; above++) if (solid(x, above, z)) return 0;
        for (Pos p : placed.keySet()) if (p.x == x && p.z == z && p.y > y && solid(p.x, p.y, p.z)) return 0;
        return 15;
    }

    public int blockLight(int x, int y, int z) {
        int light = 0;
        for (Map.Entry<Pos, String> block : placed.entrySet()) {
            Integer luminance = LUMINANCE.get(block.getValue());
            Pos p = block.getKey();
            if (luminance != null) {
                light = Math.max(light, luminance - Math.abs(p.x - x) - Math.abs(p.y - y) - Math.abs(p.z - z));
            }
        }
        return light;
    }

    @Override
    public String toString() {
        return placed.size() + " placed";
    }
}
