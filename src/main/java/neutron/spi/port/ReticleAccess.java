/*
 * Installs a Renderer that draws the reticle on a Canvas and is told whether free view and
 * settings are active.
 */
package neutron.spi.port;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface ReticleAccess {
    interface Renderer { boolean draw(Canvas canvas, Frame frame, boolean freeView, boolean settings); }
    void setRenderer(Renderer renderer);
}
