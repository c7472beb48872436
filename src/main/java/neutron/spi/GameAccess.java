/*
 * Read-only queries about the running client. It reports whether a world or screen is open, frame
 * rate, player name, status, armor, active effects, ping, server address, singleplayer mode and
 * GUI scale. A version adapter exposes all of these as one capability.
 */
package neutron.spi;

import java.util.List;

import neutron.spi.state.ItemState;
import neutron.spi.state.PlayerState;
import neutron.spi.state.PotionState;

/** Player, session, and client facts. */
public interface GameAccess {

  boolean isInWorld();
  boolean isScreenOpen();
  int fps();
  String playerName();

  /** Player status reads for the HUD. */
  PlayerState playerState();

  /** Worn armor. */
  ItemState[] armor();

  /** Active status effects, for the HUD potions module. */
  List<PotionState> potions();

  /** Current ping. */
  int ping();

  /** Address of the current server. */
  String serverAddress();

  boolean isSingleplayer();

  /** Current GUI scale. */
  double guiScale();
}
