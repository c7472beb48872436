/*
 * Stand-in, not the real game: one stack of items, written on the console as
 * id[*count][@damage/maxDamage], for example minecraft:diamond_sword@12/1561 or minecraft:arrow*32.
 */
package net.minecraft.world.item;

public final class ItemStack {
    public final String id;
    public final int count, damage, maxDamage;

    public ItemStack(String id, int count, int damage, int maxDamage) {
        this.id = id;
        this.count = count;
        this.damage = damage;
        this.maxDamage = maxDamage;
    }

    /** Null for "-" or "none" (an empty slot). */
    public static ItemStack parse(String text) {
        if (text.equals("-") || text.equals("none")) return null;
        int at = text.indexOf('@'), star = text.indexOf('*');
        int end = at < 0 ? text.length() : at;
        String id = text.substring(0, star < 0 ? end : star);
        int count = star < 0 ? 1 : Integer.parseInt(text.substring(star + 1, end));
        if (at < 0) return new ItemStack(id, count, 0, 0);
        String[] wear = text.substring(at + 1).split("/");
        return new ItemStack(id, count, Integer.parseInt(wear[0]), Integer.parseInt(wear[1]));
    }

    @Override
    public String toString() {
        return id + (count == 1 ? "" : "*" + count) + (maxDamage == 0 ? "" : "@" + damage + "/" + maxDamage);
    }
}
