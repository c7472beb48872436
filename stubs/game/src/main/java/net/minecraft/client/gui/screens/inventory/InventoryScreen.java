/*
 * Stand-in, not the real game: the player's inventory screen (key E in gameplay). It draws the 36
 * slots as a 9 x 4 grid in the middle of the screen and, over the slot under the mouse, that
 * stack's tooltip, which it first hands to the Hooks.tooltip listeners.
 */
package net.minecraft.client.gui.screens.inventory;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;
import standin.game.Hooks;
import standin.game.Tooltip;

public class InventoryScreen extends Screen {
    private static final int SLOT = 18;
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 8);

    /** One object per slot, so a slot keeps its identity while the screen is open. */
    public final Object[] slots = new Object[36];
    private final Minecraft mc;

    public InventoryScreen(Minecraft mc) {
        super("Inventory");
        this.mc = mc;
        for (int i = 0; i < slots.length; i++) slots[i] = new Object();
    }

    private int guiWidth() {
        return (int) Math.ceil(mc.width / mc.guiScale);
    }

    private int guiHeight() {
        return (int) Math.ceil(mc.height / mc.guiScale);
    }

    /** The index of the slot under the mouse, or -1. */
    public int hovered() {
        double x = mc.mouseX / mc.guiScale - (guiWidth() - 9 * SLOT) / 2, y = mc.mouseY / mc.guiScale - (guiHeight() / 2 - 2 * SLOT);
        int column = (int) Math.floor(x / SLOT), row = (int) Math.floor(y / SLOT);
        return column < 0 || column > 8 || row < 0 || row > 3 ? -1 : row * 9 + column;
    }

    @Override
    public void render(Graphics2D screen, int width, int height) {
        super.render(screen, width, height);
        Graphics2D g = (Graphics2D) screen.create();
        g.scale(mc.guiScale, mc.guiScale);
        g.setFont(FONT);
        int left = (guiWidth() - 9 * SLOT) / 2, top = guiHeight() / 2 - 2 * SLOT;
        for (int i = 0; i < slots.length; i++) {
            int x = left + i % 9 * SLOT, y = top + i / 9 * SLOT;
            g.setColor(new Color(0x8B8B8B));
            g.fillRect(x + 1, y + 1, SLOT - 2, SLOT - 2);
            ItemStack stack = mc.player.inventory[i];
            if (stack == null) continue;
            String name = stack.id.substring(stack.id.indexOf(':') + 1);
            g.setColor(Color.WHITE);
            g.drawString(name.substring(0, Math.min(2, name.length())), x + 3, y + 12);
        }
        int slot = hovered();
        ItemStack stack = slot < 0 ? null : mc.player.inventory[slot];
        if (stack != null) tooltip(g, slot, stack);
        g.dispose();
    }

    /** Places the stack's tooltip as the game does, lets the hooks change it, and draws it. */
    private void tooltip(Graphics2D g, int slot, ItemStack stack) {
        List<String> lines = stack.tooltip();
        FontMetrics metrics = g.getFontMetrics();
        int textWidth = lines.stream().mapToInt(metrics::stringWidth).max().orElse(0);
        int mouseX = (int) (mc.mouseX / mc.guiScale), mouseY = (int) (mc.mouseY / mc.guiScale);
        int x = mouseX + 12, y = mouseY - 12, textHeight = Tooltip.textHeight(lines.size());
        if (x + textWidth + 4 > guiWidth()) x = Math.max(4, mouseX - 16 - textWidth);
        if (y + textHeight + 3 > guiHeight()) y = guiHeight() - textHeight - 3;
        Tooltip tooltip = new Tooltip(this, slots[slot], stack, stack.count, lines, guiWidth(), guiHeight(),
                textWidth, x, y);
        for (Hooks hook : mc.hooks) hook.tooltip(tooltip);
        List<String> shown = lines.subList(Math.min(tooltip.first, lines.size()), lines.size());
        Graphics2D box = (Graphics2D) g.create();
        box.scale(tooltip.scale, tooltip.scale);
        box.setColor(new Color(0xF0100010, true));
        box.fillRect(tooltip.x - 4, tooltip.y - 4, textWidth + 8, Tooltip.textHeight(shown.size()) + 8);
        for (int i = 0; i < shown.size(); i++) {
            box.setColor(i == 0 ? Color.WHITE : new Color(0xAAAAAA));
            box.drawString(shown.get(i), tooltip.x, tooltip.y + 7 + (i == 0 ? 0 : 2 + i * 10));
        }
        box.dispose();
    }
}
