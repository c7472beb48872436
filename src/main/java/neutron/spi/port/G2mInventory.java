package neutron.spi.port;

/** Inventory stack view. */
public interface G2mInventory {

  /** Visit the stacks. */
  void visit(final Visitor visitor);

  /** Name of the item in a slot. */
  String name(final int slot);

  /** Item stack fact callback. */
  interface Visitor {

    /** One stack. */
    void stack(final int slot, final int count, final boolean held, final boolean damaged);
  }
}
