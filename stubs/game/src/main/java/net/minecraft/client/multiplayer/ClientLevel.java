/*
 * Stand-in, not the real game: the world joined by the stand-in client, with its time, weather,
 * biome and dimension, the entities around the player, and the server's sidebar and tab list.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientLevel {
    public long dayTime = 1000;
    public boolean raining, thundering;
    public String biome = "Plains", dimension = "minecraft:overworld";
    public final Map<String, Entity> entities = new LinkedHashMap<>();
    public String sidebarTitle = "";
    public final List<String> sidebar = new ArrayList<>();
    public final List<String> tabList = new ArrayList<>();
    /** The server's boss bars by id (console: boss ID PROGRESS NAME, boss ID remove). */
    public final Map<String, BossBar> bossBars = new LinkedHashMap<>();
    /** Light the blocks give off, by id. */
    public static final Map<String, Integer> LUMINANCE = Map.of("minecraft:torch", 14, "minecraft:glowstone", 15,
            "minecraft:lantern", 15, "minecraft:sea_lantern", 15, "minecraft:lava", 15, "minecraft:jack_o_lantern", 15,
            "minecraft:soul_torch", 10, "minecraft:redstone_torch", 7);
    /** Blocks by packed position (console: block X Y Z ID, fill X1 Y1 Z1 X2 Y2 Z2 ID); air where none. */
    public final Map<Long, String> blocks = new HashMap<>();
    /** Counts block changes, so the chunk mesh knows to build again. */
    public int blockChanges;
    /** Particles the world adds each tick in front of the player (set particleRate N). */
    public int particleRate;

    public void tick() {
        dayTime++;
        for (Entity entity : entities.values()) if (entity.hurtTime > 0) entity.hurtTime--;
    }

    public String block(int x, int y, int z) {
        return blocks.getOrDefault(pos(x, y, z), "minecraft:air");
    }

    public void setBlock(int x, int y, int z, String id) {
        if (id.equals("minecraft:air")) blocks.remove(pos(x, y, z));
        else blocks.put(pos(x, y, z), id);
        blockChanges++;
    }

    /** Block light at a position: each light-giving block's light less its block distance, the brightest. */
    public int blockLight(int x, int y, int z) {
        int light = 0;
        for (Map.Entry<Long, String> block : blocks.entrySet()) {
            Integer given = LUMINANCE.get(block.getValue());
            long at = block.getKey();
            if (given != null) light = Math.max(light, given - Math.abs(x(at) - x) - Math.abs(y(at) - y) - Math.abs(z(at) - z));
        }
        return light;
    }

    /** Sky light at a position: 15 under open sky, 0 under any block but glass. */
    public int skyLight(int x, int y, int z) {
        for (Map.Entry<Long, String> block : blocks.entrySet()) {
            long at = block.getKey();
            if (x(at) == x && z(at) == z && y(at) > y && !block.getValue().endsWith("glass")) return 0;
        }
        return 15;
    }

    /** A position packed into a long as the game does: x in 26 bits, z in 26, y in 12. */
    public static long pos(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    public static int x(long pos) { return (int) (pos >> 38); }
    public static int y(long pos) { return (int) (pos << 52 >> 52); }
    public static int z(long pos) { return (int) (pos << 26 >> 38); }

    /** One entity near the player. */
    public static final class Entity {
        public final String id, type;
        public String name;
        public double x, y, z;
        public float health;
        /** The most it can have (the spawn health, at least 20), and its extra golden health. */
        public float maxHealth, absorption;
        /** Worn armor names in the game's order: 0 boots, 1 leggings, 2 chestplate, 3 helmet. */
        public final String[] armor = new String[4];
        /** Ticks left of the hurt animation, 10 after a hit. */
        public int hurtTime;
        /** Attribute values by name (console: entity ID attribute NAME VALUE), e.g. movement_speed. */
        public final Map<String, Double> attributes = new HashMap<>();

        public Entity(String id, String type, String name, double x, double y, double z, float health) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = health;
            this.maxHealth = Math.max(20, health);
        }

        @Override
        public String toString() {
            return type + " " + name + " " + x + " " + y + " " + z + " " + health;
        }
    }

    /** One boss bar: its name and how full it is, 0 to 1. */
    public static final class BossBar {
        public final String name;
        public final float progress;

        public BossBar(String name, float progress) {
            this.name = name;
            this.progress = progress;
        }

        @Override
        public String toString() {
            return name + " " + progress;
        }
    }
}
