/*
 * Lays out and paints a vertical list of setting rows, one widget per row kind, with optional
 * grouping under collapsible headers. The constructor fixes the row list and wraps each row's help
 * text once at the view width. height, contentHeight, sectionOffsets and draw all use the same
 * stacking: row heights with an 8 gap between rows. draw paints only the rows inside the viewport
 * and hands every interactive region to Controls callbacks with its screen geometry, so the caller
 * owns all input handling. Group derives default section names from row kinds.
 */
package neutron.core.portable.menu;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

final class ModuleSettingsView {
  public enum Kind {
    TOGGLE, MODE, KEY, NUMBER, TEXT, COLOR
  }

  public enum Group {
    GENERAL("General"),
    TEXT("Text"),
    APPEARANCE("Appearance"),
    CONTROLS("Controls");

    public final String label;
    Group(String label) { this.label = label; }

    /**
     * Example: a COLOR row with no explicit group lands in "Appearance"; TOGGLE, MODE and NUMBER
     * rows land in "General".
     */
    static Group of(Kind kind) {
      switch (kind) {
        case TEXT: return TEXT;
        case COLOR: return APPEARANCE;
        case KEY: return CONTROLS;
        default: return GENERAL;
      }
    }
  }

  /**
   * A synthetic row inserted by groupedRows. Its height is fixed at 34 through the override, and
   * draw recognises it by type before it looks at kind.
   */
  static final class Header implements Row {
    final String group;
    final boolean collapsed;

    Header(String group, boolean collapsed) {
      this.group = group;
      this.collapsed = collapsed;
    }

    @Override public Kind kind() { return Kind.MODE; }
    @Override public String name() { return group; }
    @Override public int heightOverride() { return 34; }
  }

  public interface Row {
    Kind kind();
    String name();

    default String value() { return ""; }
    default double number() { return 0; }
    default String numberSuffix() { return ""; }
    /**
     * The knob position as a share of the rail width. Channel 0 is the number slider or hue, and
     * channels 1 and 2 are saturation and brightness.
     */
    default float fraction(int channel) { return 0; }
    default int rgb() { return 0; }
    default boolean hueOnly() { return false; }
    default int heightOverride() { return 0; }
    default boolean invalid() { return false; }
    default String group() { return Group.of(kind()).label; }
    default String help() { return ""; }
    default boolean resettable() { return false; }
    default boolean changed() { return false; }
    default int extraHeight() { return 0; }
  }

  /**
   * Called during draw with screen coordinates; every method defaults to doing nothing.
   */
  public interface Controls {
    default void layout(Row row, float x, float y, float w, float h) {}
    default void groupHeader(String group, float x, float y, float w, float h) {}
    default void toggle(Row row, float x, float y) {}
    default void button(Row row, String value, float x, float y, float w, float h) {}
    default void textInput(Row row, float x, float y, float w) {}
    default void numberInput(Row row, float x, float y, float w) {}
    default void colorInput(Row row, float x, float y, float w) {}
    default void dragTarget(Row row, int channel, float railX, float centerY, float railWidth) {}
    default void extra(Row row, float x, float y, float w) {}
    default void reset(Row row, float x, float y, float w, float h) {}
  }

  private final Canvas canvas;
  private final List<? extends Row> rows;
  /**
   * Keyed by instance, so rows that are equal but distinct keep separate wrapped hints, and
   * lookups need the very objects held in rows.
   */
  private final Map<Row, List<String>> hints = new IdentityHashMap<>();
  private final float width;

  ModuleSettingsView(Canvas canvas, float width, List<? extends Row> rows, Set<String> collapsed) {
    this.canvas = canvas;
    this.width = width;
    // A null collapsed set gives a flat list without headers; either way the list is copied.
    this.rows = collapsed == null ? new ArrayList<>(rows) : groupedRows(rows, collapsed);
    for (Row row : this.rows) {
      String help = row.help();
      // The 28 matches the 14 padding on each side that draw uses for row content.
      if (!help.isEmpty()) hints.put(row, wrap(canvas, help, width - 28));
    }
  }

  /**
   * Groups appear in Group order, followed by unknown group names in first-seen order. Empty
   * groups get no header, and a collapsed group keeps its header but drops its rows.
   */
  private static List<Row> groupedRows(List<? extends Row> rows, Set<String> collapsed) {
    Map<String, List<Row>> groups = new LinkedHashMap<>();
    for (Group group : Group.values()) groups.put(group.label, new ArrayList<>());
    for (Row row : rows) {
      groups.computeIfAbsent(row.group(), ignored -> new ArrayList<>()).add(row);
    }
    List<Row> layout = new ArrayList<>();
    groups.forEach((groupName, children) -> {
      if (children.isEmpty()) return;
      boolean hidden = collapsed.contains(groupName);
      layout.add(new Header(groupName, hidden));
      if (!hidden) layout.addAll(children);
    });
    return layout;
  }

  public static void toggle(Set<String> collapsed, String group) {
    // Removes the group if it was collapsed, or adds it if it was not.
    if (!collapsed.remove(group)) collapsed.add(group);
  }

  /**
   * Greedy wrap on runs of spaces: a word starts a new line once appending it would exceed the
   * available width. Example: if "a b" fits but "a b c" does not, the lines are "a b" and "c". A
   * word wider than the limit still gets its own line, and an empty hint gives no lines.
   */
  static List<String> wrap(Canvas canvas, String hint, float available) {
    List<String> lines = new ArrayList<>();
    String line = "";
    for (String word : hint.split(" +")) {
      String next = line.isEmpty() ? word : line + " " + word;
      if (!line.isEmpty() && canvas.textWidth("regular", 13, next) > available) {
        lines.add(line);
        line = word;
      } else line = next;
    }
    if (!line.isEmpty()) lines.add(line);
    return lines;
  }

  private float baseHeight(Row row) {
    float base;
    switch (row.kind()) {
      case NUMBER: base = 72; break;
      case TEXT: base = 72; break;
      case COLOR: base = row.hueOnly() ? 72 : 144; break;
      default: base = 48; break;
    }
    // A positive override replaces the kind's height outright, as with a Header's 34.
    if (row.heightOverride() > 0) base = row.heightOverride();
    return base;
  }

  /**
   * Base height plus extra height plus the wrapped hint lines and 4 padding. Example: a TOGGLE row
   * with two hint lines at a line height of 16 is 48+32+4 = 84.
   */
  public float height(Row row) {
    List<String> help = hints.get(row);
    return baseHeight(row) + row.extraHeight() + (help == null ? 0
        : help.size() * canvas.lineHeight("regular", 13) + 4);
  }

  public float contentHeight() {
    float total = 0;
    for (Row row : rows) total += height(row) + 8;
    // Counts 8 between rows but not after the last; an empty list gives 0.
    return Math.max(0, total - 8);
  }

  /**
   * The y of each header relative to the content top, built with the same stacking as draw, for
   * scrolling to a section. It is empty when the view is ungrouped.
   */
  Map<String, Float> sectionOffsets() {
    Map<String, Float> positions = new LinkedHashMap<>();
    float y = 0;
    for (Row row : rows) {
      if (row instanceof Header) positions.put(((Header) row).group, y);
      y += height(row) + 8;
    }
    return positions;
  }

  public void draw(float left, float top, float viewportHeight, float scroll, UiTheme theme,
                   float opacity, Controls controls) {
    // The clip is popped in finally, so a callback that throws still leaves the clip stack
    // balanced.
    canvas.pushClip(left, top, width, viewportHeight);
    try {
      float y = top - scroll;
      for (Row row : rows) {
        float h = height(row);
        // Only rows overlapping the viewport are painted, but layout is still called for every
        // row.
        if (y < top + viewportHeight && y + h > top) {
          boolean heading = row instanceof Header;
          int background = heading ? Theme.mix(theme.tile, theme.accent, 0.10f) : theme.tile;
          canvas.rounded(left, y, width, h, 6, Theme.fade(background, opacity));
          canvas.ring(left, y, width, h, 6, 1, Theme.fade(theme.border, opacity));
          if (heading) {
            Header header = (Header) row;
            canvas.rounded(left + 4, y + 8, 2, h - 16, 1, Theme.fade(theme.accent, opacity));
            text(canvas, "bold", 13, fit(canvas, "bold", 13, header.name(), width - 54),
                left + 14, y + 8, Theme.fade(0xFFFFFFFF, opacity));
            int marker = Theme.fade(theme.accent, opacity);
            float markerX = left + width - 24, markerY = y + h / 2f;
            canvas.rect(markerX - 4, markerY, 8, 1, marker);
            // A horizontal bar is always drawn; a collapsed group adds the vertical bar to make a
            // plus.
            if (header.collapsed) canvas.rect(markerX, markerY - 4, 1, 8, marker);
            controls.groupHeader(header.group, left, y, width, h);
          } else {
            // Resettable rows give up 58 on the right for the reset button, whether or not reset
            // is currently shown.
            float controlWidth = width - 28 - (row.resettable() ? 58 : 0);
            widget(canvas, row, left + 14, y, controlWidth, theme.accent, opacity, controls);
            if (row.changed()) {
              controls.reset(row, left + width - 62, y + 10, 48, 28);
            }
            controls.extra(row, left + 14, y + baseHeight(row), controlWidth);
            List<String> help = hints.get(row);
            if (help != null) {
              // Hints start below the extra area, raised by 3.
              float hintY = y + baseHeight(row) + row.extraHeight() - 3;
              for (String line : help) {
                text(canvas, "regular", 13, line, left + 14, hintY, Theme.fade(0xFFAAAAAA, opacity));
                hintY += canvas.lineHeight("regular", 13);
              }
            }
          }
        }
        controls.layout(row, left, y, width, h);
        y += h + 8;
      }
    } finally {
      canvas.popClip();
    }
  }

  /**
   * Paints one row's label and value display, then passes input regions to controls. The row's top
   * is at y, and the layout inside fits the heights from baseHeight.
   */
  public static void widget(Canvas canvas, Row row, float x, float y, float w, int accent,
                            float opacity, Controls controls) {
    int ink = Theme.fade(0xFFFFFFFF, opacity);
    switch (row.kind()) {
      case TOGGLE:
        label(canvas, row.name(), x, y, w - 48, 48, ink);
        controls.toggle(row, x + w - 36, y + 14);
        break;
      case MODE:
      case KEY:
        boolean mode = row.kind() == Kind.MODE;
        String value = row.value();
        // An empty MODE value shows "None", while an empty KEY value stays blank.
        if (mode && value.isEmpty()) value = "None";
        // Text width plus padding, at least 78 and at most 58% of the width. Example: w 300 caps
        // at 174, and a 40-wide MODE value gives 72, raised to 78.
        float button = Math.min(w * 0.58f,
            Math.max(78f, canvas.textWidth("medium", 13, value) + (mode ? 32 : 24)));
        label(canvas, row.name(), x, y, w - button - 10f, 48, ink);
        controls.button(row, value, x + w - button, y + 10, button, 28);
        break;
      case NUMBER: {
        double n = row.number();
        // Rounds to 16 significant digits and strips zeros, so 0.30000000000000004 shows as 0.3
        // and 2.50 as 2.5. NaN and infinities use Double.toString.
        String number = Double.isFinite(n) ? BigDecimal.valueOf(n)
            .round(MathContext.DECIMAL64).stripTrailingZeros().toPlainString() : Double.toString(n);
        float numberWidth = Math.min(108, w * 0.45f);
        label(canvas, row.name(), x, y + 2, w - numberWidth - 8, 30, ink);
        fieldValue(canvas, number + row.numberSuffix(), x + w - numberWidth, y + 2, numberWidth, opacity);
        controls.numberInput(row, x + w - numberWidth, y + 2, numberWidth);
        slider(canvas, row, 0, x + 7, y + 50, w - 14, accent, opacity, controls, false);
        break;
      }
      case TEXT:
        label(canvas, row.name() + (row.invalid() ? " · Invalid value" : ""), x, y + 2, w, 28, ink);
        // Text input coordinates are rounded to whole pixels.
        controls.textInput(row, Math.round(x), Math.round(y + 32), w);
        break;
      case COLOR: {
        int rgb = row.rgb();
        float hexWidth = Math.min(92, w * 0.40f), hexX = x + w - hexWidth - 22;
        label(canvas, row.name(), x, y + 2, hexX - x - 8, 30, ink);
        // Shows only the low 24 bits, so alpha never appears in the hex text.
        fieldValue(canvas, String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF), hexX, y + 2, hexWidth, opacity);
        canvas.rounded(x + w - 14, y + 11, 14, 14, 4, Theme.fade(rgb, opacity));
        canvas.ring(x + w - 14, y + 11, 14, 14, 4, 1, Theme.fade(0x14FFFFFF, opacity));
        controls.colorInput(row, hexX, y + 2, hexWidth);
        // The hue knob is tinted with the colour at fraction(0) times 359 degrees.
        slider(canvas, row, 0, x + 7, y + 50, w - 14, Theme.accentAt(row.fraction(0) * 359f), opacity, controls, true);
        if (!row.hueOnly()) {
          // A label column at most 79 wide; the saturation and brightness rails start after it.
          float rail = Math.min(79, w * 0.50f);
          label(canvas, "Saturation", x, y + 72, rail - 7, 28, ink);
          label(canvas, "Brightness", x, y + 104, rail - 7, 28, ink);
          slider(canvas, row, 1, x + rail, y + 86, w - rail - 7, accent, opacity, controls, false);
          slider(canvas, row, 2, x + rail, y + 118, w - rail - 7, accent, opacity, controls, false);
        }
        break;
      }
    }
  }

  private static void slider(Canvas canvas, Row row, int channel, float x, float y, float w,
                             int color, float opacity, Controls controls, boolean hue) {
    // A rail with no width draws nothing and registers no drag target.
    if (w <= 0) return;
    float filled = w * row.fraction(channel);
    int tint = Theme.fade(color, opacity);
    if (hue) canvas.hueStrip(x, y - 6, w, 12, Math.round(opacity * 255));
    else {
      canvas.rounded(x, y - 2, w, 4, 999, Theme.fade(0x24FFFFFF, opacity));
      if (filled > 0) canvas.rounded(x, y - 2, filled, 4, 999, tint);
    }
    // The knob is centred on the fill's end, so at fraction 0 it overhangs the rail by 7.
    canvas.rounded(x + filled - 7, y - 7, 14, 14, 999, tint);
    canvas.ring(x + filled - 7, y - 7, 14, 14, 999, 2, Theme.fade(0xFFFFFFFF, opacity));
    controls.dragTarget(row, channel, x, y, w);
  }

  private static void fieldValue(Canvas canvas, String value, float x, float y, float w, float opacity) {
    if (w <= 0) return;
    canvas.rounded(x, y, w, 30, 6, Theme.fade(0xFF101010, opacity));
    canvas.ring(x, y, w, 30, 6, 1, Theme.fade(0x14FFFFFF, opacity));
    // Fitted with 7 padding on each side, then centred in the field.
    String display = fit(canvas, "hud-mono", 12, value, w - 14);
    float valueWidth = canvas.textWidth("hud-mono", 12, display);
    text(canvas, "hud-mono", 12, display, x + (w - valueWidth) / 2, y + 7, Theme.fade(0xFFFFFFFF, opacity));
  }

  private static void label(Canvas canvas, String label, float x, float y, float w, float h, int color) {
    // Centres a 21-high text line within the given height.
    text(canvas, "medium", 14, fit(canvas, "medium", 14, label, w), x,
        y + (h - 21) / 2f, color);
  }

  private static String fit(Canvas canvas, String face, int size, String label, float width) {
    return UiFrame.ellipsis(canvas, face, size, label, width);
  }

  private static void text(Canvas canvas, String face, int size, String label,
                           float x, float y, int color) {
    canvas.text(face, size, label, x, y, color, color);
  }
}
