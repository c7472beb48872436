package neutron.spi.port;

import java.util.Set;

/** Atlas-animation control. */
public interface AtlasAnimationAccess {

  /** Pause animation of the given sprites. */
  void pauseSprites(final Set<String> atlasPaths);
}
