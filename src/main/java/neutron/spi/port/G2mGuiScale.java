/*
 * Sets the GUI scale on the horizontal and vertical axes.
 */
package neutron.spi.port;

/** GUI scale control. */
public interface G2mGuiScale {

  void setScales(final int logicalX, final int logicalY);
}
