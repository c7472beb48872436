/*
 * Lets the user rearrange HUD parts on screen. Each render rebuilds the part map from the caller's
 * list, reconciles the selection and any pending focus, and advances a running gesture with the
 * current pointer. It then draws previews, outlines, the resize handle, guides and the scaled
 * chrome. A left press starts one of three gestures (move, handle resize, pane slider); later
 * update calls drive it, and finish ends it, saving only if the part really changed. Pane clicks,
 * scrolling and nudge keys change a part directly and save at once. Pointer coordinates are in
 * pixels, while the pane and shortcut bar work in pixels divided by chromeScale.
 */
package neutron.core.portable.hudedit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.portable.ui.InterfaceScale;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudPreview;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.InputBackend;

/** HUD layout editor: drag to move, scroll or drag the handle to resize, selection pane for anchor, scale and visibility. */
public final class HudEditor {
  /**
   * Cached because values() returns a fresh array on every call, and drawMoveGuides walks it every
   * frame.
   */
  private static final HudLayout.Anchor[] ANCHORS = HudLayout.Anchor.values();
  /**
   * A null gesture means none is running; paneVisible still shows the pane during SLIDER but hides
   * it during MOVE and RESIZE.
   */
  private enum Gesture { MOVE, RESIZE, SLIDER }

  private final UiTheme theme;
  private final InputBackend input;
  private final Runnable save;
  private final ShortcutBar shortcuts;
  /**
   * Refilled on every render in the caller's order. The value is a preview drawn inside the
   * outline, or null for measured parts. Order matters because hit keeps the last matching part,
   * so later parts win overlaps.
   */
  private final Map<HudPlacement, HudPreview> parts = new LinkedHashMap<>();
  /**
   * Last seen frame size in pixels; a change ends any gesture and re-places the pane.
   */
  private int width;
  private int height;
  private float chromeScale = 1f;
  private HudPlacement selected, pendingFocus;
  private Gesture gesture;
  private SelectionPane pane;
  /**
   * Set only once a gesture has altered the part, so a plain click on a part never triggers a
   * save.
   */
  private boolean changed;
  /**
   * start is the press point, grab is the pointer's offset from the part's top-left, and resize is
   * the vector from the anchor side towards the handle.
   */
  private float startX, startY, grabX, grabY, resizeX, resizeY;
  private double startScale;
  private HudLayout.Snap guides;

  public HudEditor(InputBackend input, Runnable save) { this(input, save, UiTheme.MODERN); }

  public HudEditor(InputBackend input, Runnable save, UiTheme theme) {
    this(input, save, theme, null);
  }

  public HudEditor(InputBackend input, Runnable save, IntSupplier shortcut,
      IntConsumer setShortcut) {
    // The setter also saves, so a captured shortcut is persisted immediately.
    this(input, save, UiTheme.MODERN,
        new ShortcutBar(shortcut, key -> { setShortcut.accept(key); save.run(); }));
  }

  private HudEditor(InputBackend input, Runnable save, UiTheme theme, ShortcutBar shortcuts) {
    this.shortcuts = shortcuts;
    this.theme = Objects.requireNonNull(theme);
    this.input = Objects.requireNonNull(input);
    this.save = Objects.requireNonNull(save);
  }

  /** Selects a part on the next render, with the same selection pane as a direct click. */
  public void focus(HudPlacement part) { pendingFocus = part; }

  public void render(Canvas canvas, Frame frame, Iterable<HudPlacement> available, float mx, float my) {
    render(canvas, frame, available, mx, my, 1);
  }

  public void render(Canvas canvas, Frame frame, Iterable<HudPlacement> available,
      float mx, float my, float interfaceScale) {
    float scale = InterfaceScale.editor(interfaceScale, frame.pixelWidth(), frame.pixelHeight());
    boolean resized = width != frame.pixelWidth() || height != frame.pixelHeight() || chromeScale != scale;
    // finish runs before the size is stored so a gesture never continues in a different coordinate
    // space.
    if (resized) { finish(); width = frame.pixelWidth(); height = frame.pixelHeight(); chromeScale = scale; }
    parts.clear();
    if (width <= 0 || height <= 0) { close(); return; }
    // Previews are requested only for parts that are not measured; measured parts draw nothing
    // inside their outline.
    for (HudPlacement part : available) parts.put(part, part.measured() ? null : part.example(canvas));
    // A focus request wins over the current selection, but only if the part is offered this frame;
    // otherwise it is dropped at the reset below.
    if (pendingFocus != null && parts.containsKey(pendingFocus)) {
      finish();
      selected = pendingFocus;
      positionPane();
    } else if (!parts.containsKey(selected)) {
      finish();
      selected = null;
      pane = null;
    } else {
      if (!selected.visible()) finish(); // The selected part was hidden while a gesture was running.
      if (resized) positionPane();
    }
    pendingFocus = null;
    // Runs after the map is rebuilt, because moves and snapping read the bounds of the other
    // parts.
    update(mx, my);
    // Over the pane or shortcut bar nothing counts as hovered, so no outline highlight or tooltip
    // shows through them.
    HudPlacement hovered = paneContains(mx, my) || shortcutAt(mx, my) ? null : hit(mx, my);
    for (HudPlacement part : parts.keySet()) {
      if (!part.visible()) continue; // Hidden parts get no preview or outline
      HudLayout.Bounds b = bounds(part);
      HudPreview example = parts.get(part);
      if (example != null) example.draw(canvas, b.x, b.y, b.width, b.height);
      canvas.ring(b.x - chromeScale, b.y - chromeScale,
          b.width + 2 * chromeScale, b.height + 2 * chromeScale, 4 * chromeScale,
          (part == selected ? 2 : 1) * chromeScale, part == selected || part == hovered ? theme.accent : 0xa0e0eaf8);
    }
    // The handle is hidden while any gesture runs, including a resize.
    if (selected != null && selected.visible() && gesture == null) {
      HudLayout.Bounds h = handle(bounds(selected));
      canvas.rounded(h.x, h.y, h.width, h.height, 2 * chromeScale, theme.accent);
    }
    if (gesture == Gesture.MOVE && changed) drawMoveGuides(canvas);
    // Chrome is drawn inside a UiFrame scaled by chromeScale, so the pointer is converted to its
    // unscaled units.
    float x = mx / chromeScale, y = my / chromeScale;
    UiFrame.scaled(canvas, width, height, chromeScale, layer -> {
      if (shortcuts != null) shortcuts.draw(layer, theme.accent, x, y);
      if (paneVisible()) pane.draw(layer, theme, selected, x, y);
      if (hovered != null && gesture == null) {
        HudSelectionPaint.tooltip(layer, hovered.name, x + 12, y + 14, 5, 1);
      }
    });
  }

  /** Drag layer drawn over the window: outline, snap lines and name tag of the dragged or hovered part. */
  public void renderDragLayer(Canvas canvas, Frame frame, Iterable<HudPlacement> available,
      float mx, float my, boolean outsideWindow, boolean classic, float opacity) {
    // Only a size change closes the editor here; the chrome scale is not tracked in this layer.
    if (width != frame.pixelWidth() || height != frame.pixelHeight()) close();
    width = frame.pixelWidth();
    height = frame.pixelHeight();
    parts.clear();
    for (HudPlacement part : available)
      if (part.visible() && part.measured()) parts.put(part, null);
    if (selected != null && !parts.containsKey(selected)) closeDrag();
    update(mx, my);

    boolean dragging = gesture == Gesture.MOVE;
    // While dragging the selected part is shown; otherwise the hovered part is shown only when the
    // pointer is outside the window.
    HudPlacement part = dragging ? selected : outsideWindow ? hit(mx, my) : null;
    if (part == null) return;
    if (dragging) drawSnapLines(canvas, opacity);

    HudLayout.Bounds b = bounds(part);
    var ui = new UiFrame(frame, canvas);
    HudSelectionPaint.outline(ui, b.x, b.y, b.width, b.height, dragging,
        fade(theme.accent, opacity * (classic || dragging ? 1 : .55f)));
    if (classic || dragging) {
      float tx = classic ? mx + 12 : b.x;
      // The name tag sits 26 pixels above the part when there is room, else 3 pixels below it. For
      // example, b.y = 10 places it at 10 + height + 3.
      float ty = classic ? my + 14 : b.y >= 26 ? b.y - 26 : b.y + b.height + 3;
      HudSelectionPaint.tooltip(ui, part.name, tx, ty, classic ? 5 : 4, opacity);
    }
  }

  /** Drag-only pointer handling: moves the part under the pointer without the selection pane. */
  public boolean dragPointer(float x, float y, int button, boolean pressed) {
    if (button != 0) return false;
    if (!pressed) {
      if (!dragging()) return false;
      // A part hidden mid-drag is not moved again on release.
      if (selected.visible()) update(x, y);
      closeDrag();
      return true;
    }
    if (dragging()) return false;
    pane = null; // Dragging hides the selection pane.
    // A drag always starts from the part under the pointer, never from an earlier selection.
    selected = hit(x, y);
    if (selected == null) return false;
    beginGesture(x, y, false);
    return true;
  }

  public boolean dragging() { return gesture == Gesture.MOVE; }

  private void closeDrag() {
    finish();
    selected = null;
    pane = null;
  }

  private static int fade(int argb, float opacity) {
    // Scales only the alpha byte. For example, alpha 0xbf (191) at opacity 0.5 gives round(95.5) =
    // 96.
    return Math.round((argb >>> 24) * opacity) << 24 | (argb & 0x00ffffff);
  }

  private void drawSnapLines(Canvas canvas, float opacity) {
    if (guides == null) return;
    int lineColor = fade(0xbf000000 | (theme.accent & 0x00ffffff), opacity);
    if (!Float.isNaN(guides.guideX))
      canvas.rect(Math.min(width - 1, guides.guideX), 0, 1, height, lineColor);
    if (!Float.isNaN(guides.guideY))
      canvas.rect(0, Math.min(height - 1, guides.guideY), width, 1, lineColor);
  }

  private void drawMoveGuides(Canvas canvas) {
    drawSnapLines(canvas, 1f);
    HudLayout.Anchor selectedAnchor = selected.anchor();
    for (HudLayout.Anchor anchor : ANCHORS) {
      boolean active = anchor == selectedAnchor;
      // Anchor dots span an 8 pixel inset. For example, with width 1000 and anchor.x 0.5, x = 8 +
      // 0.5 * 984 = 500.
      float x = 8f + anchor.x * (width - 16);
      float y = 8f + anchor.y * (height - 16);
      float radius = active ? 5 : 3;
      canvas.rounded(x - radius, y - radius, 2 * radius, 2 * radius, radius,
          active ? theme.accent : 0xffaaaaaa);
    }
  }

  private HudLayout.Bounds bounds(HudPlacement part) {
    return part.editorBounds(width, height, parts.get(part));
  }

  private HudPlacement hit(float x, float y) {
    HudPlacement topmost = null;
    for (HudPlacement part : parts.keySet())
      if (part.visible() && bounds(part).contains(x, y)) topmost = part;
    return topmost;
  }

  /**
   * The handle sits on the corner away from the anchor: left edge when a.x is 1, right edge
   * otherwise (likewise vertically). It is an 8 * chromeScale square centred on that corner and
   * pulled on screen.
   */
  private HudLayout.Bounds handle(HudLayout.Bounds b) {
    HudLayout.Anchor a = selected.anchor();
    float s = 8 * chromeScale;
    return new HudLayout.Bounds(b.x + (a.x == 1 ? 0 : b.width) - s / 2,
        b.y + (a.y == 1 ? 0 : b.height) - s / 2, s, s).onScreen(width, height);
  }

  private void positionPane() {
    if (selected == null) {
      pane = null;
      return;
    }
    HudLayout.Bounds b = bounds(selected);
    // The pane works in unscaled coordinates, the same ones the UiFrame it is drawn in uses.
    HudLayout.Bounds logical = new HudLayout.Bounds(b.x / chromeScale, b.y / chromeScale,
        b.width / chromeScale, b.height / chromeScale);
    // The frame size is truncated to whole logical units.
    pane = new SelectionPane(logical, (int) (width / chromeScale), (int) (height / chromeScale));
  }

  private boolean paneVisible() {
    return pane != null && (gesture == null || gesture == Gesture.SLIDER);
  }

  private boolean paneContains(float x, float y) {
    // The pane's hit area depends on the part's visibility, so the same flag is passed here and to
    // the pane's other hit tests.
    return paneVisible() && pane.contains(x / chromeScale, y / chromeScale, selected.visible());
  }

  /** Process one live editor button. Returns whether the click belonged to the editor UI. */
  public boolean pointer(float x, float y, int button, boolean pressed) {
    if (button != 0 && button != 1) return false;

    if (!pressed) {
      // Only a left release ends a gesture; it takes one final update so the last pointer position
      // is kept.
      if (button == 0 && gesture != null) { // Left-button only: slider and drag share this path
        update(x, y);
        // A move changes the part's bounds, so the pane is re-placed next to its new position.
        if (gesture == Gesture.MOVE && changed) positionPane();
        finish();
        return true;
      }
      return false;
    }

    // While a gesture runs, every further press is swallowed.
    if (gesture != null) return true; // Already captured

    float localX = x / chromeScale, localY = y / chromeScale;
    if (shortcuts != null && shortcuts.click(localX, localY, button)) return true;

    if (paneContains(x, y)) {
      if (button != 0) return true;
      // Visibility can be toggled while the part is hidden; every other pane control below
      // requires it to be visible.
      if (pane.visibilityAt(localX, localY, selected.visible())) {
        selected.setVisible(!selected.visible());
        save.run();
        return true;
      }
      if (!selected.visible()) return true;
      if (pane.resetAt(localX, localY)) {
        selected.resetPosition();
        save.run();
        return true;
      }
      if (pane.resetScaleAt(localX, localY)) {
        if (selected.setScale(selected.defaultScale())) save.run();
        return true;
      }
      HudLayout.Anchor anchor = pane.anchorAt(localX, localY);
      if (anchor != null) {
        // Clicking the current anchor still moves the part when it needs legacy migration.
        if (anchor != selected.anchor() || selected.needsLegacyMigration()) {
          selected.move(anchor, bounds(selected), width, height);
          save.run();
        }
      } else if (pane.sliderAt(localX, localY)) {
        gesture = Gesture.SLIDER;
        update(x, y);
      }
      return true;
    }

    boolean resizing = button == 0 && selected != null && selected.visible()
        && handle(bounds(selected)).contains(x, y);
    // When resizing, the selection is kept even if another part overlaps the handle.
    if (!resizing) selected = hit(x, y); // A handle click belongs to the current element
    // Also clears the pane when nothing was hit.
    positionPane();
    if (selected == null) return false;
    if (button == 1) return true; // Right click only selects

    beginGesture(x, y, resizing);
    return true;
  }

  private void beginGesture(float x, float y, boolean resizing) {
    HudLayout.Bounds b = bounds(selected);
    gesture = resizing ? Gesture.RESIZE : Gesture.MOVE;
    startX = x;
    startY = y;
    grabX = x - b.x;
    grabY = y - b.y;
    if (resizing) {
      startScale = selected.scale();
      HudLayout.Anchor a = selected.anchor();
      // Points from the anchor towards the handle. With anchor x 0 it is +width, with 1 it is
      // -width, and with 0.5 it is half the width.
      resizeX = ((a.x == 1 ? 0 : 1) - a.x) * b.width;
      resizeY = ((a.y == 1 ? 0 : 1) - a.y) * b.height;
    }
  }

  private void update(float x, float y) {
    if (gesture == Gesture.SLIDER) {
      changed |= selected.setScale(pane.sliderScale(x / chromeScale));
      return;
    }
    // A 2 pixel dead zone keeps small jitter at the press from counting as a change; after the
    // first change, every movement applies.
    if (gesture == null || !changed && Math.abs(x - startX) < 2 && Math.abs(y - startY) < 2) return;
    if (gesture == Gesture.RESIZE) {
      // Projects the pointer movement onto the resize vector. For example, with top-left anchor,
      // width 100 and height 50, moving (+100, +50) gives (10000 + 2500) / 12500 = 1, so the scale
      // doubles.
      double progress = ((x - startX) * resizeX + (y - startY) * resizeY)
          / (resizeX * resizeX + resizeY * resizeY);
      changed |= selected.setScale(startScale * (1 + progress));
      return;
    }
    // The new top-left is the pointer minus the grab offset, kept on screen before snapping.
    HudLayout.Bounds b = bounds(selected).at(Math.round(x - grabX), Math.round(y - grabY))
        .onScreen(width, height);
    guides = null;
    // Holding either Shift or Alt key turns snapping off.
    if (!input.down(42) && !input.down(54) && !input.down(56) && !input.down(184)) {
      List<HudLayout.Bounds> others = new ArrayList<>();
      for (HudPlacement other : parts.keySet())
        if (other != selected && other.visible()) others.add(bounds(other));
      // Snaps to the frame and to other visible parts within 6 pixels; guides keep the lines for
      // drawing.
      guides = HudLayout.snap(b, width, height, others, 6);
      b = guides.bounds;
    }
    // The anchor is re-chosen from the part's position on every move step.
    selected.move(HudLayout.nearest(b, width, height), b, width, height);
    changed = true;
  }

  public void key(int binding) {
    if (binding == 35 && gesture == null) { // Cycles the selection through hidden parts
      List<HudPlacement> hidden = new ArrayList<>();
      for (HudPlacement part : parts.keySet()) if (!part.visible()) hidden.add(part);
      if (!hidden.isEmpty()) {
        // If the selection is not hidden, indexOf returns -1, so cycling starts at the first
        // hidden part and then wraps round.
        selected = hidden.get((hidden.indexOf(selected) + 1) % hidden.size());
        positionPane();
      }
      return;
    }
    if (selected == null || !selected.visible() || gesture != null) return;
    int dx = 0, dy = 0;
    // Arrow keys nudge the selected part by one pixel.
    switch (binding) {
      case 203 -> dx = -1;
      case 205 -> dx = 1;
      case 200 -> dy = -1;
      case 208 -> dy = 1;
      default -> { return; }
    }
    HudLayout.Bounds b = bounds(selected);
    // The nudge keeps the current anchor, unlike a drag, which picks the nearest one.
    selected.move(selected.anchor(), b.at(b.x + dx, b.y + dy).onScreen(width, height), width, height);
    save.run();
  }

  private boolean shortcutAt(float x, float y) {
    return shortcuts != null && shortcuts.contains(x / chromeScale, y / chromeScale);
  }

  public boolean capturingKey() { return shortcuts != null && shortcuts.capturing(); }

  public void captureKey(int binding, int menuKey, boolean repeat) {
    if (capturingKey()) shortcuts.key(binding, menuKey, repeat);
  }

  public boolean scroll(float x, float y, double lines) {
    if (gesture != null || paneContains(x, y) || shortcutAt(x, y)
        || !Double.isFinite(lines) || lines == 0) return false;
    HudPlacement part = hit(x, y);
    if (part == null) return false; // Scrolling outside any part is not consumed
    // Rounds the scroll amount down to whole steps but always moves at least one. For example, 0.3
    // gives 1 and -2.7 gives -2; each step changes the scale by 0.05.
    double steps = Math.copySign(Math.max(1, Math.floor(Math.abs(lines))), lines);
    if (part.setScale(part.scale() + steps * 0.05)) save.run();
    return true;
  }

  private void finish() {
    // The flag is cleared before save runs, so a save that re-enters the editor does not save
    // twice.
    boolean persist = changed;
    changed = false;
    gesture = null;
    guides = null;
    if (persist) save.run();
  }

  /**
   * Unlike finish, this also drops the selection, the pending focus and the part map.
   */
  public void close() {
    if (shortcuts != null) shortcuts.close();
    finish();
    selected = null;
    pendingFocus = null;
    pane = null;
    parts.clear();
  }
}
