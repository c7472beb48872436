/*
 * Installs a Painter that takes over drawing of menu parts. accepts filters by Part, and draw
 * receives the widget, bounds, progress, hover and slider state and text, and returns a boolean.
 */
package neutron.spi.port;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface MenuStyleAccess {
    void setPainter(Painter painter);
    enum Part { BUTTON, KNOB, FIELD, FIELD_OUTER, FIELD_INNER, LABEL, SCRIM, BACKGROUND, LIST, STRIP }
    interface Painter {
        boolean accepts(Part part);
        boolean draw(Canvas canvas, Frame frame, Part part, Object widget, int x, int y, int w, int h,
                float progress, boolean hovered, boolean slider, float sliderProgress, String text);
    }
}
