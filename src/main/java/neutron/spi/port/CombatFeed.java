package neutron.spi.port;

import java.util.function.Consumer;

/** Client-world combat feed. */
public interface CombatFeed {

  /** Returns the client world as an opaque host handle. */
  Object world();

  /** The client player as an opaque host handle. */
  Object player();

  /** The entity's current hurt ticks. */
  int hurtTicks(final Object entity);

  /** Set the callback for attacks. */
  void setAttackListener(final Consumer<Object> listener);
}
