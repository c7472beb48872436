/*
 * Stand-in, not the real game: the enchantment glint of an item the game draws (the hooks may say
 * whether an item glints at all). The stand-in draws items as text, so a held item that glints gets
 * a glint swatch: one in the hand at the bottom right (gui false) and one beside its hotbar entry
 * (gui true). Before each is drawn the hooks may
 * change its glint; it shows as diagonal stripes of its colour, spaced 16 pixels times its scale,
 * that scroll with the glint clock (the game's time in milliseconds) times its speed.
 */
package standin.game;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class Glint {
    /** Items that always glint, as in the game; the game's own glint colour. */
    public static final Set<String> FOIL = Set.of("minecraft:enchanted_book", "minecraft:enchanted_golden_apple",
            "minecraft:experience_bottle", "minecraft:nether_star");
    public static final int COLOR = 0xFF8040CC;

    public final boolean gui;
    public final long millis;
    public boolean visible = true;
    public int color = COLOR;
    public double speed = 1, scale = 1;

    public Glint(boolean gui, long millis) {
        this.gui = gui;
        this.millis = millis;
    }

    /** The held item's glint, in hand and in the hotbar, if it glints. */
    public static void drawHeld(Minecraft mc, Graphics2D g, int line) {
        ItemStack hand = mc.player.held();
        if (hand == null) return;
        boolean foil = FOIL.contains(hand.id);
        for (Hooks hook : mc.hooks) foil = hook.foil(hand, foil);
        if (!foil) return;
        int icon = line - 2;
        draw(mc, g, false, mc.width - 140, mc.height - 130, 64);
        draw(mc, g, true, mc.width / 2 - 124 - icon, mc.height - 8 - icon, icon);
    }

    private static void draw(Minecraft mc, Graphics2D graphics, boolean gui, int x, int y, int size) {
        Glint glint = new Glint(gui, mc.ticks * 50);
        for (Hooks hook : mc.hooks) hook.glint(glint);
        Graphics2D g = (Graphics2D) graphics.create(x, y, size, size);
        g.setColor(new Color(0x8B8B8B));
        g.fillRect(0, 0, size, size);
        if (glint.visible) {
            double period = 16 * glint.scale, shift = glint.millis * glint.speed / 50 % period;
            g.setColor(new Color(glint.color, true));
            g.setStroke(new BasicStroke((float) (period / 3)));
            for (double s = shift - size - period; s < size + period; s += period) g.draw(new Line2D.Double(s, size, s + size, 0));
        }
        g.dispose();
    }

    @Override
    public String toString() {
        return (gui ? "gui" : "hand") + (visible ? String.format(Locale.ROOT, " color %08X speed %.1f scale %.2f", color, speed, scale) : " hidden");
    }
}
