/*
 * Stand-in version adapter, not a real one: ConsumableInventory over the stand-in player's
 * inventory: slots 0-35 are the inventory, 36-39 the armor (boots first) and 40 the offhand, which
 * the stand-in player lacks. A stack's effects are its details (a potion's effect ids).
 */
package standin.adapter;

import java.util.Collection;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.ConsumableInventory;

final class ConsumableInventoryPort extends Port implements ConsumableInventory {
    ConsumableInventoryPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Stack slot(int index) {
        if (mc.player == null || index < 0 || index >= 40) return null;
        ItemStack stack = index < 36 ? mc.player.inventory[index] : mc.player.armor[index - 36];
        return stack == null ? null : new Stack() {
            @Override public String itemId() { return stack.id; }
            @Override public int count() { return stack.count; }
            @Override public Collection<String> effects() { return stack.details; }
        };
    }
}
