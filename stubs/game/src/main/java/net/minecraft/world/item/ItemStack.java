/*
 * Stand-in, not the real game: one stack of items, written on the console as
 * id[*count][@damage/maxDamage][{detail,detail,...}], for example minecraft:diamond_sword@12/1561,
 * minecraft:arrow*32 or minecraft:splash_potion*3{minecraft:instant_health}. The details are the
 * extra lines an item carries (a potion's effects, a box's contents) and its tooltip lists them.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class ItemStack {
    /** Nutrition and saturation a food restores, by item id. */
    public static final Map<String, float[]> FOOD = Map.of(
            "minecraft:apple", new float[] {4, 2.4f}, "minecraft:bread", new float[] {5, 6},
            "minecraft:carrot", new float[] {3, 3.6f}, "minecraft:baked_potato", new float[] {5, 6},
            "minecraft:cooked_beef", new float[] {8, 12.8f}, "minecraft:cooked_porkchop", new float[] {8, 12.8f},
            "minecraft:golden_carrot", new float[] {6, 14.4f}, "minecraft:golden_apple", new float[] {4, 9.6f});

    public final String id;
    public final int count, damage, maxDamage;
    public final List<String> details;

    public ItemStack(String id, int count, int damage, int maxDamage) {
        this(id, count, damage, maxDamage, List.of());
    }

    public ItemStack(String id, int count, int damage, int maxDamage, List<String> details) {
        this.id = id;
        this.count = count;
        this.damage = damage;
        this.maxDamage = maxDamage;
        this.details = details;
    }

    /** Null for "-" or "none" (an empty slot). */
    public static ItemStack parse(String text) {
        if (text.equals("-") || text.equals("none")) return null;
        int brace = text.indexOf('{');
        List<String> details = brace < 0 ? List.of()
                : Arrays.asList(text.substring(brace + 1, text.length() - 1).split(","));
        if (brace >= 0) text = text.substring(0, brace);
        int at = text.indexOf('@'), star = text.indexOf('*');
        int end = at < 0 ? text.length() : at;
        String id = text.substring(0, star < 0 ? end : star);
        int count = star < 0 ? 1 : Integer.parseInt(text.substring(star + 1, end));
        if (at < 0) return new ItemStack(id, count, 0, 0, details);
        String[] wear = text.substring(at + 1).split("/");
        return new ItemStack(id, count, Integer.parseInt(wear[0]), Integer.parseInt(wear[1]), details);
    }

    /** The lines of its tooltip: the name, the details, the durability. */
    public List<String> tooltip() {
        List<String> lines = new ArrayList<>();
        lines.add(id + (count == 1 ? "" : " x" + count));
        lines.addAll(details);
        if (maxDamage > 0) lines.add("Durability: " + (maxDamage - damage) + " / " + maxDamage);
        return lines;
    }

    @Override
    public String toString() {
        return id + (count == 1 ? "" : "*" + count) + (maxDamage == 0 ? "" : "@" + damage + "/" + maxDamage)
                + (details.isEmpty() ? "" : "{" + String.join(",", details) + "}");
    }
}
