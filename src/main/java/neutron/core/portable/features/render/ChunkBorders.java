/*
 * Publishes chunk borders as geometry to a world overlay layer instead of drawing them every
 * frame. configure loads the settings and clears published. update rebuilds and republishes only
 * when the player's 16-block section changes or when published has been cleared. disable also
 * clears published, so the first update after re-enabling always publishes again.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.world.ChunkBorderGeometry;
import neutron.spi.GameAccess;
import neutron.spi.port.WorldOverlay;
import neutron.spi.state.PlayerState;

/**
 * Chunk Borders, published to a world overlay layer: the grid, the inner
 * corners and the outer corners, each with its own color and width.
 */
final class ChunkBorders extends DebugOverlay {

  private boolean grid;
  private boolean inner;
  private boolean outer;
  /**
   * When false, the next update publishes whatever section the player is in.
   */
  private boolean published;
  /**
   * Section coordinates of the last publish, compared with the player's current section on every
   * update.
   */
  private int sectionX, sectionY, sectionZ;

  // Grid cell size in blocks.
  private int spacing;
  // Colors are 0xRRGGBB.
  private int gridColor;
  private int innerColor;
  private int outerColor;
  private float gridWidth;
  private float innerWidth;
  private float outerWidth;

  ChunkBorders(GameAccess game, DebugWorldAccess access, WorldOverlay overlay) {
    super("Chunk Borders", "neutron:chunk_borders", game, access, overlay);
  }

  public void configure(Map<String, Object> values) {
    published = false;
    grid = flag(values, "Grid", true);
    spacing = (int) number(values, "Grid Size", 1, 5, 1, 1);
    gridWidth = number(values, "Grid Line Width", 1, 5, 0.5, 1);
    gridColor = color(values, "Grid Color", 0xFFFF00);
    inner = flag(values, "Inner Corners", true);
    innerWidth = number(values, "Inner Corner Width", 1, 5, 0.5, 1);
    innerColor = color(values, "Inner Corner Color", 0x557DFF);
    outer = flag(values, "Outer Corners", false);
    outerWidth = number(values, "Outer Corner Width", 1, 5, 0.5, 1);
    outerColor = color(values, "Outer Corner Color", 0xFF3333);
  }

  void update(PlayerState player) {
    // Flooring keeps negative positions correct: x = -0.5 gives floor(-0.03125) = -1, where a
    // plain cast would give 0.
    int x = (int) Math.floor(player.x / 16.0);
    int y = (int) Math.floor(player.y / 16.0);
    int z = (int) Math.floor(player.z / 16.0);
    if (published && sectionX == x && sectionY == y && sectionZ == z) return;

    // Republished only when the player enters a different 16-block section.
    ChunkBorderGeometry borders = new ChunkBorderGeometry(
        player.x, player.y, player.z, 0.0, 0.0, 0.0, access.minY(world), access.height(world));
    overlay.publish(layer, geometry -> {
      // The layer flags, spacing, colors and widths are fields, so their values are read when the
      // overlay runs this callback.
      if (grid) borders.grid(spacing, lines(geometry, gridColor, gridWidth));
      if (inner) borders.innerBorder(lines(geometry, innerColor, innerWidth));
      if (outer) borders.outerCorners(lines(geometry, outerColor, outerWidth));
    });
    sectionX = x;
    sectionY = y;
    sectionZ = z;
    published = true;
  }

  @Override
  public void disable() {
    super.disable();
    published = false;
  }

  private static ChunkBorderGeometry.LineSink lines(WorldOverlay.Geometry geometry, int color, float width) {
    // Turns each geometry segment into an overlay line that carries this layer's color and width.
    return (x1, y1, z1, x2, y2, z2) -> geometry.line(x1, y1, z1, x2, y2, z2, color, width);
  }
}
