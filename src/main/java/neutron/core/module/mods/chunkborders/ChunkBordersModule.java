/*
 * Draws the current chunk's borders with immediate-mode OpenGL lines every frame. draw first
 * checks that a layer is enabled, that a world is loaded and that both positions exist.
 * drawBorders then builds a ChunkBorderGeometry from the player and camera positions. Inside a
 * GlStateGuard bracket, it runs one drawLines pass for each enabled layer. Each pass sets the
 * width and color, opens a GL_LINES batch, and lets the geometry call line once per segment.
 */
package neutron.core.module.mods.chunkborders;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.GlStateGuard;
import neutron.core.world.ChunkBorderGeometry;

import org.lwjgl.opengl.GL11;

/**
 * Highlights the current chunk: a configurable grid, the inner corners and the
 * outer corners, each with its own width and color. Drawing is depth-tested but
 * never writes depth.
 */
public final class ChunkBordersModule extends Module {

  /**
   * Supplies the player position and the partial-tick camera position, both read on every draw.
   */
  private final RenderAccess.ChunkBorders access;

  private final BoolSetting grid = (BoolSetting) register(new BoolSetting("Grid", true));
  private final NumberSetting gridSize = (NumberSetting) register(new NumberSetting("Grid Size", 1, 5, 1, 1));
  private final NumberSetting gridWidth = (NumberSetting) register(new NumberSetting("Grid Line Width", 1, 5, 0.5, 1));
  private final ColorSetting gridColor = (ColorSetting) register(new ColorSetting("Grid Color", 0xFFFF00));

  private final BoolSetting inner = (BoolSetting) register(new BoolSetting("Inner Corners", true));
  private final NumberSetting innerWidth = (NumberSetting) register(new NumberSetting("Inner Corner Width", 1, 5, 0.5, 1));
  private final ColorSetting innerColor = (ColorSetting) register(new ColorSetting("Inner Corner Color", 0x557DFF));

  private final BoolSetting outer = (BoolSetting) register(new BoolSetting("Outer Corners", false));
  private final NumberSetting outerWidth = (NumberSetting) register(new NumberSetting("Outer Corner Width", 1, 5, 0.5, 1));
  private final ColorSetting outerColor = (ColorSetting) register(new ColorSetting("Outer Corner Color", 0xFF3333));

  public ChunkBordersModule(GameAccess game, RenderAccess.ChunkBorders access) {
    super(game, "Chunk Borders", "Draw the current chunk's boundaries and section grid", Category.WORLD);
    this.access = access;
  }

  /**
   * Returns without touching GL state when all three layers are off, when no world is loaded, or
   * when either position is null.
   */
  public void draw(float partialTicks) {
    if (!grid.isOn() && !inner.isOn() && !outer.isOn()) return;
    if (!game.isInWorld()) return;

    RenderAccess.Vec player = access.playerPosition();
    RenderAccess.Vec camera = access.cameraPosition(partialTicks);
    if (player == null || camera == null) return;

    drawBorders(player, camera);
  }

  private void drawBorders(RenderAccess.Vec player, RenderAccess.Vec camera) {
    ChunkBorderGeometry geometry =
        new ChunkBorderGeometry(player.x, player.y, player.z, camera.x, camera.y, camera.z);

    // The program returned here must be handed back to end, and the finally block does that even
    // if a layer throws.
    int program = GlStateGuard.beginUntextured();
    try {
      GL11.glDisable(GL11.GL_LIGHTING);
      GL11.glDisable(GL11.GL_ALPHA_TEST);
      GL11.glDisable(GL11.GL_FOG);
      GL11.glDisable(GL11.GL_BLEND);
      // Depth testing hides lines behind terrain. The cleared depth mask stops the lines from
      // writing depth, so geometry drawn after them is not hidden by them.
      GL11.glEnable(GL11.GL_DEPTH_TEST);
      GL11.glDepthMask(false);

      if (grid.isOn())
        drawLines(gridWidth.getFloat(), (Integer) gridColor.get(), () -> geometry.grid(((Double) gridSize.get()).intValue(), ChunkBordersModule::line));
      if (inner.isOn())
        drawLines(innerWidth.getFloat(), (Integer) innerColor.get(), () -> geometry.innerBorder(ChunkBordersModule::line));
      if (outer.isOn())
        drawLines(outerWidth.getFloat(), (Integer) outerColor.get(), () -> geometry.outerCorners(ChunkBordersModule::line));
    } finally {
      GlStateGuard.end(program);
    }
  }

  private static void drawLines(float width, int rgb, Runnable lines) {
    GL11.glLineWidth(width);
    // Splits 0xRRGGBB into bytes by shifting and then truncating to eight bits: 0x557DFF gives
    // 0x55, 0x7D and 0xFF.
    GL11.glColor3ub((byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb);
    GL11.glBegin(GL11.GL_LINES);
    try {
      lines.run();
    } finally {
      GL11.glEnd();
    }
  }

  /**
   * Each call adds exactly one segment, because GL_LINES pairs consecutive vertices.
   */
  private static void line(double x1, double y1, double z1, double x2, double y2, double z2) {
    GL11.glVertex3d(x1, y1, z1);
    GL11.glVertex3d(x2, y2, z2);
  }
}
