package neutron.spi.port;

import java.util.List;

import neutron.spi.state.ItemState;

/** Port to the inventory whose stacks are tracked. */
public interface TrackedInventory
{
    /** The live world. */
    Object world();

    /** The handle that identifies the current inventory. */
    Object inventoryIdentity();

    /** Whether the player is on skyblock. */
    boolean skyblock();

    /** The stacks the player owns. */
    List<ItemState> ownedStacks();
}
