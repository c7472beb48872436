/*
 * Lets a core Style rebuild the debug rows from the base rows and pick the panel background, label
 * and value colors and the shadow.
 */
package neutron.spi.port;

import java.util.List;

/** Debug-row style policy. */
public interface DebugRowsAccess {

  void setStyle(final Style style);

  /** Debug-row style contract. */
  interface Style {

    /** Rows to show, derived from the base rows. */
    List<String> rows(final List<String> base, final boolean white);

    /** Panel background color. */
    int background();

    /** Color of the label part of rows. */
    int labelColor();

    /** Color of the value part of rows. */
    int valueColor();

    /** Whether text has a shadow. */
    boolean shadow();
  }
}
