/*
 * The rotated view a minimap draws in one frame: its size in map pixels, its zoom in pixels per
 * block and the rotation that turns map offsets into world offsets. An angle equal to the
 * player's yaw puts the facing direction at the top; 180 degrees puts north at the top.
 */
package neutron.core.features.minimap;

/** One frame's map size, zoom and rotation. */
public final class MinimapView {
    public final double cos, sin, width, height, zoom;

    public MinimapView(double angleDegrees, double width, double height, double zoom) {
        double angle = Math.toRadians(angleDegrees);
        this.cos = Math.cos(angle);
        this.sin = Math.sin(angle);
        this.width = width;
        this.height = height;
        this.zoom = zoom;
    }

    /**
     * World X offset in blocks of a map offset in pixels from the centre, right and down positive.
     * Example: at angle 180 (north up) and zoom 2, 10 pixels right is 5 blocks east.
     */
    public double worldX(double right, double down) {
        return (-right * cos + down * sin) / zoom;
    }

    /** World Z offset in blocks of a map offset in pixels from the centre. */
    public double worldZ(double right, double down) {
        return (-right * sin - down * cos) / zoom;
    }

    /** Map pixels right of the centre for a world offset in blocks; the inverse of worldX/worldZ. */
    public double right(double dx, double dz) {
        return (-dx * cos - dz * sin) * zoom;
    }

    /** Map pixels below the centre for a world offset in blocks. */
    public double down(double dx, double dz) {
        return (dx * sin - dz * cos) * zoom;
    }
}
