/*
 * Lets a feature draw a prepared icon through an opaque handle, with Source producing that handle
 * on demand.
 */
package neutron.spi.port;

import neutron.spi.Canvas;

/**
 * Draws a finished icon at a glyph base. The feature carries only this opaque
 * handle and never names a game type.
 */
public interface TargetIcon
{
    /** Draws the icon with its base at glyph x, baseline y. */
    void draw(Canvas canvas, float x, float y);

    /** Produces an icon. */
    interface Source
    {
        TargetIcon icon();
    }
}
