/*
 * Stand-in version adapter, not a real one: the player's inventory as an item tracker sees it. The
 * player object is the inventory's identity (a new one each join); the stacks are the inventory's
 * and the worn armor, named from their ids ("minecraft:cobblestone" is "Cobblestone"); the player
 * is on Skyblock while the sidebar title says SKYBLOCK.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.TrackedInventory;
import neutron.spi.state.ItemState;

final class TrackedInventoryPort extends Port implements TrackedInventory {
    TrackedInventoryPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override public Object world() { return mc.level; }

    @Override public Object inventoryIdentity() { return mc.player; }

    @Override
    public boolean skyblock() {
        return mc.level != null && mc.level.sidebarTitle.replaceAll("\u00a7.", "").toUpperCase(Locale.ROOT).contains("SKYBLOCK");
    }

    @Override
    public List<ItemState> ownedStacks() {
        List<ItemState> stacks = new ArrayList<>();
        if (mc.player == null) return stacks;
        List<ItemStack> owned = new ArrayList<>(Arrays.asList(mc.player.inventory));
        owned.addAll(Arrays.asList(mc.player.armor));
        for (ItemStack stack : owned) {
            if (stack != null) stacks.add(new ItemState(stack.id, displayName(stack.id), stack.count, stack.damage, stack.maxDamage));
        }
        return stacks;
    }
}
