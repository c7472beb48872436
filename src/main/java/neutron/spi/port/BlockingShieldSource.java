package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

/** Supplies blocking-shield geometry. */
public interface BlockingShieldSource {

  /** The blocking-shield geometry for a player, or null when there is none. */
  CosmeticGeometry blockingShield(UUID visualId, Map<String, String> cosmetics, boolean elytra);
}
