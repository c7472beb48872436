/*
 * Exposes the local player's id and a world generation counter. The core installs a Lookup that
 * the adapter queries for per-player badge text, emote poses and cosmetic values. Every query
 * takes the world generation, which ties each answer to one world. The default configure does
 * nothing, so an adapter without badge display options can ignore those settings.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

/** Local identity, badges, emotes, and cosmetics lookup. */
public interface BadgePresence {

  long worldGeneration();

  UUID localId();

  void setLookup(final Lookup lookup);

  /** Configure badge display and broadcast behavior. */
  default void configure(final boolean tab, final boolean head, final boolean nickHider, final boolean showOwn,
      final String style, final boolean broadcast) {
  }

  /** Lookup of per-player badge, emote, and cosmetics data. */
  interface Lookup {

    /** A player's badge text, or null. */
    String badge(long worldGeneration, UUID playerId, boolean enabled);

    /** Emote pose for the requested visible player; null by default. */
    default LocalEmotes.Pose emotePose(final long worldGeneration, final UUID visibleId) {
      // Null stands for "no pose", so a lookup that only handles badges and cosmetics need not
      // implement this.
      return null;
    }

    /** Cosmetic values of a player. */
    Map<String, String> cosmetics(long worldGeneration, UUID playerId);
  }
}
