/*
 * Sets or clears the tint applied to hit entities.
 */
package neutron.spi.port;

/** Hit-tint color control. */
public interface G2mHitColor {

  void setTint(final int packedArgb, final boolean fullAlpha);

  void clearTint();
}
