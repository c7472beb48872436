/*
 * Stand-in version adapter, not a real one: FoodValues over the stand-in player: its saturation,
 * and what the held item restores when it is a food of the stand-in game's food table.
 */
package standin.adapter;

import net.minecraft.world.item.ItemStack;
import neutron.spi.port.FoodValues;

final class FoodValuesPort extends Port implements FoodValues {
    FoodValuesPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public float saturation() {
        return mc.player == null ? Float.NaN : mc.player.saturation;
    }

    @Override
    public HeldFood heldFood() {
        ItemStack held = mc.player == null ? null : mc.player.held();
        float[] food = held == null ? null : ItemStack.FOOD.get(held.id);
        return food == null ? null : new HeldFood((int) food[0], food[1]);
    }
}
