/*
 * Hitboxes: every world frame the entity box port hands over a snapshot, which is republished on
 * the "neutron:hitboxes" overlay layer as wireframe boxes and look lines in the configured colours.
 * Disable removes the listener and clears the layer.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.WorldOverlay;

/**
 * While enabled, registers a listener on the entity box port that republishes each snapshot it
 * receives on one fixed overlay layer. Each box the snapshot visits becomes a wireframe box, and
 * each look segment becomes a line. configure only writes the volatile fields, and the listener
 * reads them whenever it builds geometry, so new settings apply from the next snapshot on. Disable
 * removes the listener and clears the layer.
 */
final class Hitboxes extends RenderFeature {
    private static final String LAYER = "neutron:hitboxes";
    private final EntityBoxesAccess port;
    private final WorldOverlay overlay;
    private volatile boolean boxes = true, look = true, shadows, serverSide;
    private volatile int boxColor = 0xFFFFFFFF, lookColor = 0xFF0000FF;
    private volatile float width = 1;

    Hitboxes(EntityBoxesAccess port, WorldOverlay overlay) {
        super("Hitboxes", EntityBoxesAccess.class, WorldOverlay.class);
        this.port = port;
        this.overlay = overlay;
    }

    @Override
    public void configure(Map<String, Object> values) {
        boxes = flag(values, "Boxes", true);
        look = flag(values, "Look Vectors", true);
        shadows = flag(values, "Shadows", false);
        serverSide = flag(values, "Server-Side Boxes", false);
        boxColor = color(values, "Box Color", 0xFFFFFF);
        lookColor = color(values, "Look Color", 0x0000FF);
        // The width is kept between 1 and 5 in steps of 0.5 and defaults to 1; the same value
        // draws both boxes and look lines.
        width = number(values, "Line Width", 1, 5, 0.5, 1);
    }

    @Override
    public void enable() {
        port.setListener(snapshot -> overlay.publish(LAYER, geometry -> {
            // The fields are read once per publish, so every box and line from one snapshot gets
            // the same colours and width even if configure runs meanwhile.
            int boxArgb = boxColor, lookArgb = lookColor;
            float line = width;
            snapshot.visit(boxes, look, shadows, serverSide, new EntityBoxesAccess.Visitor() {
                @Override public void box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
                    geometry.box(minX, minY, minZ, maxX, maxY, maxZ, boxArgb, line);
                }
                @Override public void look(double startX, double startY, double startZ, double endX, double endY, double endZ) {
                    geometry.line(startX, startY, startZ, endX, endY, endZ, lookArgb, line);
                }
            });
        }));
    }

    @Override
    public void disable() {
        // Removing the listener first stops new snapshots from reaching the layer before the layer
        // is cleared.
        port.setListener(null);
        overlay.clear(LAYER);
    }
}
