/*
 * Stand-in version adapter, not a real one: ScrollableTooltipAccess over the stand-in inventory
 * screen. While a policy is installed, each tooltip the screen draws is prepared with it (screen,
 * slot, stack, count, lines, rows, screen height) for its first line, scaled by it and placed by
 * its x and y; a wheel turn over the slot of the bound tooltip goes to wheel, and the hover check
 * resets the policy once the bound screen has closed. Each new placement prints one line.
 */
package standin.adapter;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import neutron.spi.port.ScrollableTooltipAccess;
import standin.game.Hooks;
import standin.game.Tooltip;

final class ScrollableTooltipPort extends Port implements ScrollableTooltipAccess, Hooks {
    private Policy policy;
    private Object screen;
    private String placed;

    ScrollableTooltipPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void policy(Policy policy) {
        listen(policy != null);
        this.policy = policy;
        screen = null;
        placed = null;
    }

    @Override
    public void checkHover() {
        if (screen != null && mc.screen != screen) {
            screen = null;
            policy.reset();
        }
    }

    @Override
    public void tooltip(Tooltip tooltip) {
        screen = tooltip.screen;
        int rows = tooltip.lines.size();
        tooltip.first = policy.prepare(tooltip.screen, tooltip.slot, tooltip.stack, tooltip.count, tooltip.lines, rows,
                tooltip.screenHeight);
        tooltip.scale = policy.scale();
        tooltip.x = policy.x(tooltip.screenWidth, tooltip.textWidth, tooltip.x);
        tooltip.y = policy.y(tooltip.screenHeight, Tooltip.textHeight(rows - tooltip.first), tooltip.y);
        String place = rows + " lines from line " + tooltip.first + " at " + tooltip.x + "," + tooltip.y + " scale "
                + tooltip.scale;
        if (!place.equals(placed)) say(tooltip.lines.get(0) + ": " + place);
        placed = place;
    }

    @Override
    public boolean scroll(float x, float y, double delta) {
        if (!(mc.screen instanceof InventoryScreen inventory)) return false;
        int slot = inventory.hovered();
        ItemStack stack = slot < 0 ? null : mc.player.inventory[slot];
        return stack != null && policy.matches(inventory, inventory.slots[slot], stack, stack.count) && policy.wheel(delta);
    }
}
