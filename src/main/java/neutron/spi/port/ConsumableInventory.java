/*
 * Reads inventory slots by index, giving for each slot the item registry id, count and effect
 * names used for consumable matching.
 */
package neutron.spi.port;

import java.util.Collection;

/** Player inventory view for consumable matching. */
public interface ConsumableInventory {

  /** One inventory read for a slot. */
  Stack slot(int index);

  /** Inventory slot facts exposed to callers. */
  interface Stack {

    /** The item's registry id. */
    String itemId();

    int count();

    Collection<String> effects();
  }
}
