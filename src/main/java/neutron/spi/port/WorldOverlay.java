package neutron.spi.port;

import java.util.function.Consumer;

/** Port to the world-space overlay channels. */
public interface WorldOverlay
{
    /** Publishes a channel's geometry. */
    void publish(String channel, Consumer<Geometry> geometry);

    /** Discards a channel. */
    void clear(String channel);

    /** The primitives an overlay is drawn with. */
    interface Geometry
    {
        /** Segment between two points. */
        void line(double x0, double y0, double z0,
                double x1, double y1, double z1,
                int argb, float width);

        /** Axis-aligned wireframe box. */
        void box(double minX, double minY, double minZ,
                double maxX, double maxY, double maxZ,
                int argb, float width);

        /** Camera-facing label. */
        void billboard(String text, double x, double y, double z, int argb);
    }
}
