/*
 * Draws the terrain around the player as a square map. Each frame builds the rotated view, lets
 * MinimapTiles sample a few more chunks, and when the tiles or the view changed fills one colour
 * per map cell and joins the cells into rectangles with MinimapSpans. The map turns with the
 * player or keeps north up, and shows the session's visible waypoints as dots with their numbers
 * and the player as a dot with a nose in the facing direction.
 */
package neutron.core.portable.features.g2m2;

import java.util.List;
import java.util.function.Function;

import neutron.core.features.minimap.MinimapView;
import neutron.core.features.waypoints.Waypoint;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MinimapSurface;
import neutron.spi.state.PlayerState;

/** Terrain map around the player with waypoints. */
final class Minimap extends Panel {
    private static final int WAYPOINT = 0xff55ffff, DEATH = 0xffff5555, PLAYER = 0xffffffff;
    private final Function<Object, List<Waypoint>> waypoints;
    private final MinimapTiles tiles = new MinimapTiles();
    private final MinimapSpans spans = new MinimapSpans();
    private MinimapSurface surface;
    private int[] raster = new int[0];
    /** The view the raster was last filled for; any change refills it. */
    private int lastX, lastZ, lastCells, lastSize;
    private double lastAngle, lastZoom, lastRadius;

    Minimap(VersionAdapter adapter, Function<Object, List<Waypoint>> waypoints) {
        super(adapter, "Minimap", "{label}{value}", HudLayout.Anchor.TOP_RIGHT, -10, 10, 98, 2,
                MinimapSurface.class);
        this.waypoints = waypoints;
        define("Zoom", 1);
        define("Rotate With Player", true);
        define("Show Waypoints", true);
    }

    @Override
    public void enable() {
        surface = port(MinimapSurface.class);
        tiles.clear();
        lastCells = 0;
    }

    @Override
    public void disable() {
        tiles.clear();
        surface = null;
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        PlayerState player = game.playerState();
        Object world = surface == null ? null : surface.world();
        if (player == null || world == null) return;
        float size = Math.round(placement.boxWidth(0));
        // One cell per map pixel, up to the span limit; a wider map stretches the cells.
        int cells = Math.min(MinimapSpans.MAX_CELLS, (int) size);
        double zoom = number("Zoom", 0.5, 4.0, 0.5);
        double angle = flag("Rotate With Player") ? player.yaw : 180.0;
        float radius = number("Corner Radius", 0.0, 32.0, 1.0);
        MinimapView view = new MinimapView(angle, cells, cells, zoom);
        boolean changed = tiles.update(surface, world, player.x, player.z, view);
        int blockX = (int) Math.floor(player.x), blockZ = (int) Math.floor(player.z);
        if (changed || blockX != lastX || blockZ != lastZ || cells != lastCells || size != lastSize
                || angle != lastAngle || zoom != lastZoom || radius != lastRadius) {
            fill(view, cells, player.x, player.z);
            spans.prepare(raster, cells, cells, (int) size, (int) size, radius);
            lastX = blockX;
            lastZ = blockZ;
            lastCells = cells;
            lastSize = (int) size;
            lastAngle = angle;
            lastZoom = zoom;
            lastRadius = radius;
        }
        float pixel = size / cells;
        placement.draw(canvas, frame, size, size, () -> {
            plate(canvas, 0, size, size, 1f);
            spans.draw(canvas, 0, 0, raster);
            float centre = size / 2f;
            if (flag("Show Waypoints")) {
                HudFont font = font(canvas, UiFont.CAPTION);
                for (Waypoint waypoint : waypoints.apply(world)) {
                    float x = centre + (float) view.right(waypoint.x - player.x, waypoint.z - player.z) * pixel;
                    float y = centre + (float) view.down(waypoint.x - player.x, waypoint.z - player.z) * pixel;
                    // Waypoints off the map are not drawn.
                    if (x < 2 || y < 2 || x > size - 2 || y > size - 2) continue;
                    canvas.rect(x - 2, y - 2, 4, 4, waypoint.death ? DEATH : WAYPOINT);
                    label(canvas, font, String.valueOf(waypoint.number), x + 3, y - font.drawHeight / 2f,
                            waypoint.death ? DEATH : WAYPOINT);
                }
            }
            // The nose sits 4 pixels from the centre in the facing direction; facing is
            // (-sin yaw, cos yaw) in world X and Z.
            double yaw = Math.toRadians(player.yaw);
            float noseX = (float) (view.right(-Math.sin(yaw), Math.cos(yaw)) / zoom) * 4f;
            float noseY = (float) (view.down(-Math.sin(yaw), Math.cos(yaw)) / zoom) * 4f;
            canvas.rect(centre - 2.5f, centre - 2.5f, 5, 5, 0xff000000);
            canvas.rect(centre - 1.5f, centre - 1.5f, 3, 3, PLAYER);
            canvas.rect(centre + noseX - 1, centre + noseY - 1, 2, 2, PLAYER);
        });
    }

    /** One colour per cell from the block under the cell's centre; unsampled blocks stay clear. */
    private void fill(MinimapView view, int cells, double x, double z) {
        if (raster.length != cells * cells) raster = new int[cells * cells];
        double half = cells / 2.0;
        for (int row = 0; row < cells; row++) {
            for (int column = 0; column < cells; column++) {
                double right = column + 0.5 - half, down = row + 0.5 - half;
                raster[row * cells + column] = tiles.color(
                        (int) Math.floor(x + view.worldX(right, down)),
                        (int) Math.floor(z + view.worldZ(right, down)));
            }
        }
    }
}
