/*
 * Stand-in, not the real game: the local player of the stand-in world. Every public field can be
 * changed with the console's set command (for example "set health 7" or "set inventory.0
 * minecraft:stone*64"); effects come and go with the effect command and count down each tick.
 */
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class LocalPlayer {
    public String name = "Player";
    public UUID uuid = UUID.nameUUIDFromBytes("Player".getBytes());
    public double x, y = 64, z;
    public float yaw, pitch;
    public boolean flying;
    /** Raising a shield. */
    public boolean blocking;
    /** Sprinting while the sprint binding (Left Control, 29) reads as pressed. */
    public boolean sprinting;
    /** The fluid the eyes are in: "" for air, or water, lava, powder_snow. */
    public String fluid = "";
    public float health = 20, maxHealth = 20, food = 20, saturation = 5;
    /** Worn armor in the game's order: 0 boots, 1 leggings, 2 chestplate, 3 helmet; null when empty. */
    public final ItemStack[] armor = new ItemStack[4];
    /** Slots 0-8 are the hotbar. */
    public final ItemStack[] inventory = new ItemStack[36];
    public int selected;
    public final List<Effect> effects = new ArrayList<>();
    /** Ticks left of the hurt animation, 10 after taking damage; ticks the use key has drawn a bow. */
    public int hurtTime, drawTicks;
    /** Ticks left before an item can be used again, by item id. */
    public final Map<String, Integer> cooldowns = new HashMap<>();
    /** The game's own cooldowns after a use, in ticks. */
    public static final Map<String, Integer> COOLDOWN_TICKS = Map.of("minecraft:ender_pearl", 20,
            "minecraft:chorus_fruit", 20, "minecraft:wind_charge", 10, "minecraft:goat_horn", 140);
    /** Motion in blocks a tick (the server sets it, e.g. as knockback); the id of the entity ridden, or null. */
    public double motionX, motionY, motionZ;
    public String vehicle;

    public ItemStack held() {
        return inventory[selected];
    }

    /** One active status effect; ticks -1 never runs out. */
    public static final class Effect {
        public final String id, name;
        public final int amplifier;
        public int ticks;

        public Effect(String id, String name, int amplifier, int ticks) {
            this.id = id;
            this.name = name;
            this.amplifier = amplifier;
            this.ticks = ticks;
        }

        @Override
        public String toString() {
            return id + " " + amplifier + " " + ticks;
        }
    }
}
