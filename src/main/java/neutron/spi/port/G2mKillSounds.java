/*
 * Listens for kills, checks whether a subject is dying, plays sounds by id and stops those it
 * played.
 */
package neutron.spi.port;

import java.util.function.Consumer;

/** Kill sound hooks. */
public interface G2mKillSounds {

  void listen(final Consumer<Object> play);

  boolean dying(final Object subject);

  void play(final String id, final float pitch, final float width);

  /** Stop the sounds this port played. */
  void stopOwned();
}
