/*
 * Read-only per-frame sizes: raw pixel dimensions for drawing, scaled GUI dimensions for hit
 * regions, and the partial tick.
 */
package neutron.spi;

/** One frame's surface facts, handed to every slot. */
public interface Frame {

  int pixelWidth();

  int pixelHeight();

  /** Scaled GUI size, for hit regions. */
  int guiWidth();

  int guiHeight();

  /** Tick fraction for smooth interpolation. */
  float partialTicks();
}
