/*
 * Replaces the 3D render of a dropped item with a flat sprite drawn in immediate-mode OpenGL. draw
 * collects quads through the access port, or falls back to an atlas rectangle. It then computes a
 * bobbing centre, maps it into eye space with the current model-view matrix, and passes everything
 * to drawSprite. drawSprite resets the matrix to identity at that eye position and replays each
 * Quad or the atlas rectangle. The readback buffer is the only state kept between calls.
 */
package neutron.core.module.mods.twoditems;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import neutron.core.features.twoditems.ItemSprite;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * 2D Items — draws dropped items as flat, camera-facing sprites instead of their
 * 3D models.
 *
 * <p>{@link #draw} is a per-entity render hook. The sprite is built in plain
 * OpenGL from the quad data the item's render model exposes through
 * {@link RenderAccess.TwoDItems}, or from the model's particle atlas sub-frame
 * when there are no usable quads. The current model-view matrix is read back so
 * the quad sits at the item's position while facing the camera.
 */
public final class TwoDItemsModule extends Module {

  /** Vertex stride of an item quad: 7 × 32-bit values (pos, color, 2× uv, normal). */
  private static final int INTS_PER_VERTEX = 7;
  /**
   * Together with INTS_PER_VERTEX this gives the 28-int length a quad's vertex data must have to
   * be drawn.
   */
  private static final int VERTICES_PER_QUAD = 4;

  private final RenderAccess.TwoDItems access;

  /** Size of the camera-facing quad, in item world units. */
  private final NumberSetting scale = register(
      new NumberSetting("Scale", 0.5, 2.0, 0.05, 1.0));

  /** Reused model-view matrix readback buffer, so it never allocates per frame. */
  private FloatBuffer modelView;

  public TwoDItemsModule(GameAccess game, RenderAccess.TwoDItems access) {
    super(game, "2D Items", "Draws dropped items as camera-facing sprites. Takes precedence"
        + " over Item Physics.", Category.RENDER);
    this.access = access;
  }

  @Override
  protected void onDisable() {
    // Dropping the buffer frees it while the module is disabled; draw recreates it on its next
    // call.
    modelView = null;
  }

  /**
   * Render hook for a dropped item. Returns {@code true} when the sprite was
   * drawn, {@code false} to fall through to the normal 3D render.
   */
  public boolean draw(Object entity, double x, double y, double z, float partialTicks,
      Object model) {
    Object stack = access.stack(entity);
    Object item = access.item(stack);
    if (item == null) {
      return false;
    }

    // Collect the model's quads. General quads are kept only when they face the
    // front; front quads are always kept.
    List<Quad> quads = new ArrayList<>();
    // The order here is the draw order: general quads first, then front quads.
    addQuads(quads, access.generalQuads(model), true, item, stack);
    addQuads(quads, access.frontQuads(model), false, item, stack);

    // Without quads, fall back to the model's particle atlas sub-frame. With
    // neither, let the normal render run.
    float[] uv = quads.isEmpty() ? access.particleUv(model) : null;
    if (quads.isEmpty() && uv == null) {
      return false;
    }

    // A scale of 1.0 gives a width of 0.5 world units.
    float width = ItemSprite.width(scale.getFloat());
    // Sprite centre relative to the render origin, lifted and bobbed by the
    // item's age and hover start.
    double centerX = x;
    // With width 0.5 and a zero bob, this lifts the centre by 0.25 + 0.1 = 0.35.
    double centerY = y + centerLift(width, access.age(entity), partialTicks,
        access.hoverStart(entity));
    double centerZ = z;

    // Transform the centre into eye space with the current model-view matrix.
    if (modelView == null) {
      modelView = BufferUtils.createFloatBuffer(16);
    }
    // This reads whatever model-view matrix is current, so draw must run while the transform that
    // x, y, z are relative to is loaded.
    GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, modelView);
    float eyeX = eyeCoordinate(modelView, 0, centerX, centerY, centerZ);
    float eyeY = eyeCoordinate(modelView, 1, centerX, centerY, centerZ);
    float eyeZ = eyeCoordinate(modelView, 2, centerX, centerY, centerZ);

    drawSprite(quads, uv, width, eyeX, eyeY, eyeZ);
    return true;
  }

  private static void drawSprite(List<Quad> quads, float[] uv, float width, float eyeX,
      float eyeY, float eyeZ) {
    // Save the matrix plus the current colour and lighting state, restored below.
    GL11.glPushMatrix();
    // The current bit restores the colour set per quad, and the lighting bit restores the lighting
    // enable. Both are popped in the finally block even if drawing throws.
    GL11.glPushAttrib(GL11.GL_CURRENT_BIT | GL11.GL_LIGHTING_BIT);
    try {
      // Identity model-view + an eye-space translation keeps the quad facing the
      // camera; the scale sets its size.
      GL11.glLoadIdentity();
      GL11.glTranslatef(eyeX, eyeY, eyeZ);
      // Z stays at 1 because every vertex is drawn at z 0, so the unit quad becomes width × width.
      GL11.glScalef(width, width, 1.0f);
      GL11.glDisable(GL11.GL_LIGHTING);

      GL11.glBegin(GL11.GL_QUADS);
      try {
        if (uv != null) {
          drawAtlasSprite(uv);
        } else {
          for (Quad quad : quads) {
            quad.draw();
          }
        }
      } finally {
        // glEnd sits in its own finally so the begin/end pair is closed before the attribute and
        // matrix pops run.
        GL11.glEnd();
      }
    } finally {
      GL11.glPopAttrib();
      GL11.glPopMatrix();
    }
  }

  private void addQuads(List<Quad> quads, List<?> source, boolean checkFace, Object item,
      Object stack) {
    if (source == null) {
      return;
    }
    for (Object quad : source) {
      // Only the general list is filtered, by the access port's facing test.
      if (checkFace && !access.facesFront(quad)) {
        continue;
      }
      int[] data = access.vertexData(quad);
      // Quads whose data is not exactly 4 × 7 = 28 ints are skipped, since Quad.draw reads fixed
      // offsets for each vertex.
      if (data.length == INTS_PER_VERTEX * VERTICES_PER_QUAD) {
        quads.add(new Quad(data, access.color(quad, item, stack)));
      }
    }
  }

  /**
   * Vertical offset of the sprite centre above the item origin: half the sprite
   * height, the hover bob and a small constant lift.
   */
  static float centerLift(float width, int age, float partialTicks, float hoverStart) {
    return width / 2.0f + ItemSprite.bob(age + partialTicks, hoverStart) + 0.1f;
  }

  /**
   * One eye-space coordinate of a point under a column-major model-view matrix:
   * {@code row} picks the X/Y/Z component.
   */
  static float eyeCoordinate(FloatBuffer matrix, int row, double x, double y, double z) {
    // In column-major layout, row r of column c is at index c·4 + r. For an identity rotation with
    // translation t, row 0 returns x + t.
    return (float) (matrix.get(row) * x + matrix.get(row + 4) * y + matrix.get(row + 8) * z
        + matrix.get(row + 12));
  }

  /**
   * Draws the unit quad [-0.5, 0.5] textured with the given atlas sub-rect
   * {@code {u0, u1, v0, v1}}, untinted.
   */
  private static void drawAtlasSprite(float[] uv) {
    GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    // The top edge uses v0 and the bottom edge uses v1, so the sub-rect is not flipped vertically.
    // The corners run counter-clockwise from the top-left.
    vertex(-0.5f, 0.5f, uv[0], uv[2]);
    vertex(-0.5f, -0.5f, uv[0], uv[3]);
    vertex(0.5f, -0.5f, uv[1], uv[3]);
    vertex(0.5f, 0.5f, uv[1], uv[2]);
  }

  /** One textured corner in the local unit-quad space. */
  private static void vertex(float u, float v, float texU, float texV) {
    GL11.glTexCoord2f(texU, texV);
    GL11.glVertex3f(u, v, 0.0f);
  }

  /**
   * An item quad: its raw vertex data plus the tint computed once when it was
   * collected.
   */
  private static final class Quad {

    private final int[] data;
    private final int color;

    Quad(int[] data, int color) {
      this.data = data;
      this.color = color;
    }

    /** Replays the quad's corners in quad-local space (centre at the origin). */
    void draw() {
      // Bits 16–23 give red, 8–15 green and 0–7 blue; the byte casts drop the higher bits, and
      // alpha is always opaque.
      GL11.glColor4ub(
          (byte) (color >> 16), (byte) (color >> 8), (byte) color, (byte) 255);
      // Steps one vertex at a time: offsets 0 and 1 hold position x and y as float bits, and
      // offsets 4 and 5 hold the texture coordinates.
      for (int i = 0; i < data.length; i += INTS_PER_VERTEX) {
        // Subtracting 0.5 re-centres model coordinates so that 0.5 lands at the origin; for
        // example, x = 1.0 becomes the right edge at 0.5. The stored z is ignored.
        vertex(Float.intBitsToFloat(data[i]) - 0.5f,
            Float.intBitsToFloat(data[i + 1]) - 0.5f,
            Float.intBitsToFloat(data[i + 4]), Float.intBitsToFloat(data[i + 5]));
      }
    }
  }
}
