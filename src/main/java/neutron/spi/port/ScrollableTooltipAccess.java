/*
 * Installs a Policy for scrollable tooltips. prepare and matches take the screen, context, font
 * and height; x and y place the tooltip from the mouse and sizes; wheel takes scroll deltas; and
 * reset follows. checkHover is the hover hook.
 */
package neutron.spi.port;

import java.util.List;

public interface ScrollableTooltipAccess {
    interface Policy {
        float scale();
        int prepare(Object screen, Object context, Object font, int height, List<?> lines, int mouseX, int mouseY);
        boolean matches(Object screen, Object context, Object font, int height);
        int x(int mouseX, int width, int screenWidth);
        int y(int mouseY, int height, int screenHeight);
        boolean wheel(double deltaY);
        void reset();
    }
    void policy(Policy policy);
    void checkHover();
}
