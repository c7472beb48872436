/*
 * Layered shield designs. Each design is a stack of convex outlines, each extruded along z from z0
 * to z1 and handed to a Layer with a face colour for its caps and an edge colour for its sides.
 * Outlines run like the built-in shields' tables, so each edge's quarter turn points outward, and
 * -y is up. Layers go from the back (negative z) to the front; the charge colour fills the field.
 */
package neutron.core.cosmetics;

/** Shield designs drawn from layered outlines. */
public final class ShieldDesign {
    /** Receives one extruded layer; colours are packed 0xRRGGBB. */
    public interface Layer {
        void layer(float[][] outline, float z0, float z1, int face, int edge);
    }

    private static final float[][] HEATER = {
        {-6, -8}, {6, -8}, {6, 0}, {3, 5.5f}, {0, 8}, {-3, 5.5f}, {-6, 0}
    };
    private static final float[][] HEATER_FIELD = {
        {-5, -7}, {5, -7}, {5, -0.3f}, {2.5f, 4.6f}, {0, 6.7f}, {-2.5f, 4.6f}, {-5, -0.3f}
    };
    private static final float[][] LOZENGE = {{0, -3}, {2.5f, 0}, {0, 3}, {-2.5f, 0}};
    private static final float[][] TOWER = {{-6, -8}, {6, -8}, {6, 8}, {-6, 8}};
    private static final float[][] UPPER_BAND = {{-6.3f, -5.5f}, {6.3f, -5.5f}, {6.3f, -4.3f}, {-6.3f, -4.3f}};
    private static final float[][] LOWER_BAND = {{-6.3f, 4.3f}, {6.3f, 4.3f}, {6.3f, 5.5f}, {-6.3f, 5.5f}};
    private static final float[][] BOSS = {
        {-1, -2.4f}, {1, -2.4f}, {2.4f, -1}, {2.4f, 1}, {1, 2.4f}, {-1, 2.4f}, {-2.4f, 1}, {-2.4f, -1}
    };
    private static final float[][] GRIP = {{-0.65f, -3}, {0.65f, -3}, {0.65f, 3}, {-0.65f, 3}};

    private ShieldDesign() {}

    public static boolean supports(String id) {
        return "herald".equals(id) || "bastion".equals(id);
    }

    /** Draws nothing for an unsupported id. */
    public static void draw(String id, int charge, Layer layer) {
        if ("herald".equals(id)) {
            layer.layer(GRIP, -2.4f, -0.6f, 0x4A3124, 0x3A261C);
            layer.layer(HEATER, -0.6f, 0.4f, 0x6B5B3E, 0x8C7650);
            layer.layer(HEATER_FIELD, 0.4f, 0.7f, charge, 0x6B5B3E);
            layer.layer(LOZENGE, 0.7f, 1.1f, 0xD4AF37, 0x8C6D1F);
        } else if ("bastion".equals(id)) {
            layer.layer(GRIP, -2.4f, -0.8f, 0x4A3124, 0x3A261C);
            layer.layer(TOWER, -0.8f, 0.4f, charge, 0x4A4F55);
            layer.layer(UPPER_BAND, -0.9f, 0.6f, 0x5C636B, 0x3E4349);
            layer.layer(LOWER_BAND, -0.9f, 0.6f, 0x5C636B, 0x3E4349);
            layer.layer(BOSS, 0.4f, 1.2f, 0x8A9299, 0x5C636B);
        }
    }
}
