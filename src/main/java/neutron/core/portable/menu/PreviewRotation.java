/*
 * Tracks a horizontal drag that turns a preview. begin records the pointer and the starting yaw,
 * move adds 1.25 per unit of pointer travel, and finish applies the last move and ends the drag.
 * Non-finite input is ignored.
 */
package neutron.core.portable.menu;

public final class PreviewRotation {
  private boolean dragging;
  private float pointer;
  private float yaw;

  public static float normalize(float angle) {
    if (!Float.isFinite(angle)) return 0.0f;
    // Example: -30 gives -30 here and then 330.
    float result = angle % 360.0f;
    return result < 0.0f ? result + 360.0f : result;
  }

  public void begin(float x, float angle) {
    if (!Float.isFinite(x)) return;
    pointer = x;
    yaw = normalize(angle);
    dragging = true;
  }

  public float move(float x) {
    if (dragging && Float.isFinite(x)) {
      yaw = normalize(yaw + (x - pointer) * 1.25f);
      pointer = x;
    }
    return yaw;
  }

  public boolean finish(float x) {
    if (!dragging) return false;
    move(x);
    dragging = false;
    return true;
  }

  public boolean dragging() { return dragging; }
  public float yaw() { return yaw; }
  public void cancel() { dragging = false; }
}
