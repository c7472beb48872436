/*
 * Dynamic-light hooks into the client world. It reports the world's vertical range and offers
 * light sources to a Sources receiver through collect. bind installs the per-block Light read the
 * renderer samples. dirty marks a block box for rebuild after lights move.
 */
package neutron.spi.port;

/** Dynamic light hooks. */
public interface DynamicLightAccess {

  /** The client world as an opaque host handle. */
  Object world();

  int minY();

  int maxY();

  /** Offer the current light sources to the sink. */
  void collect(final Sources sources);

  /** Install the per-block light read. */
  void bind(final Light read);

  /** Mark a block region for rebuild. */
  void dirty(final int minX, final int minY, final int minZ,
      final int maxX, final int maxY, final int maxZ);

  /** Per-block dynamic light read. */
  interface Light {

    /** Dynamic light for one block. */
    int sample(int x, int y, int z, int skyBrightness);
  }

  /** Receiver for dynamic-light source candidates. */
  interface Sources {

    /** Offer one source. */
    boolean accept(
        final double x, final double y, final double z, final int luminance);
  }
}
