/*
 * Reports each primed TNT through a Visitor with its remaining fuse and position, so a feature can
 * then call label to draw text there.
 */
package neutron.spi.port;

/** Port to the primed-TNT fuse labels. */
public interface TntLabelAccess
{
    /** Enumerates the primed tnt. */
    void visible(float partial, Visitor visitor);

    /** Draws a label over a world position. */
    void label(double x, double y, double z, String text, int color,
            String detail, int detailColor, boolean shadow, boolean seeThrough);

    /** A seen tnt: its fuse and where to label it. */
    interface Visitor
    {
        /**
         * Remaining fuse in ticks, with the world position for the label.
         */
        void tnt(int fuseTicks, double x, double y, double z);
    }
}
