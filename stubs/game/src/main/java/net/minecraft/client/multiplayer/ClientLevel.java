/*
 * Stand-in, not the real game: the world joined by the stand-in client, with its time, weather,
 * biome and dimension, the entities around the player, and the server's sidebar and tab list.
 */
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.game.Terrain;

public class ClientLevel {
    public long dayTime = 1000;
    public boolean raining, thundering;
    public String biome = "Plains", dimension = "minecraft:overworld";
    public final Map<String, Entity> entities = new LinkedHashMap<>();
    public String sidebarTitle = "";
    public final List<String> sidebar = new ArrayList<>();
    public final List<String> tabList = new ArrayList<>();
    public final Terrain terrain = new Terrain();
    /** Names on the player's scoreboard team. */
    public final Set<String> teammates = new HashSet<>();
    /** The server's boss bars by id (console: boss ID PROGRESS NAME, boss ID remove). */
    public final Map<String, BossBar> bossBars = new LinkedHashMap<>();

    /**
     * The profile id of a player in the tab list, whose row ends with the player's name: name-based
     * and marked version 4, as online accounts' ids are.
     */
    public static UUID profileId(String name) {
        UUID id = UUID.nameUUIDFromBytes(("Player:" + name).getBytes(StandardCharsets.UTF_8));
        return new UUID(id.getMostSignificantBits() & ~0xF000L | 0x4000L, id.getLeastSignificantBits());
    }

    public void tick() {
        dayTime++;
        for (Entity entity : entities.values()) if (entity.hurtTime > 0) entity.hurtTime--;
        entities.values().removeIf(entity -> entity.type.equals("tnt") && --entity.fuse < 0);
    }

    /** One entity near the player. */
    public static final class Entity {
        public final String id, type;
        public String name;
        public double x, y, z;
        public float health;
        /** Ticks until a primed TNT explodes. */
        public int fuse = 80;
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
