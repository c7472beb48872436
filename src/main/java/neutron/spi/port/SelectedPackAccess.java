/*
 * Returns the top pack, from the selected list or not, with its name, description and icon
 * drawing.
 */
package neutron.spi.port;

import neutron.spi.Canvas;

public interface SelectedPackAccess {
    interface Pack {
        String name(); String description(); boolean hasIcon(); void drawIcon(Canvas g, float x, float y, float size);
    }
    Pack topPack(boolean selected);
}
