/*
 * Stand-in, not the real game: the world joined by the stand-in client, with its time, weather,
 * biome and dimension, the entities around the player, and the server's sidebar and tab list.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    public void tick() {
        dayTime++;
    }

    /** One entity near the player. */
    public static final class Entity {
        public final String id, type;
        public String name;
        public double x, y, z;
        public float health;

        public Entity(String id, String type, String name, double x, double y, double z, float health) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.health = health;
        }

        @Override
        public String toString() {
            return type + " " + name + " " + x + " " + y + " " + z + " " + health;
        }
    }
}
