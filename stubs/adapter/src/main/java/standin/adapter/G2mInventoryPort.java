/*
 * Stand-in version adapter, not a real one: G2mInventory over the stand-in game. Each non-empty
 * slot of the player's inventory (0-8 the hotbar) is one stack: held when it is the selected
 * hotbar slot, damaged when it has lost durability. A slot's name is the item's display name,
 * made from its id as the game's English names are (minecraft:golden_apple is Golden Apple).
 */
package standin.adapter;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.G2mInventory;

final class G2mInventoryPort extends Port implements G2mInventory {

    G2mInventoryPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void visit(Visitor visitor) {
        if (mc.player == null) return;
        ItemStack[] slots = mc.player.inventory;
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) visitor.stack(slot, slots[slot].count, slot == mc.player.selected, slots[slot].damage > 0);
        }
    }

    @Override
    public String name(int slot) {
        ItemStack stack = mc.player == null ? null : mc.player.inventory[slot];
        if (stack == null) return null;
        StringBuilder name = new StringBuilder();
        for (String word : stack.id.substring(stack.id.indexOf(':') + 1).split("_")) {
            name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }
}
