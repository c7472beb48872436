/*
 * Draws a HUD panel with the player's horizontal speed, plus optionally the vertical speed and a
 * bar graph of recent horizontal speed, all taken from a SpeedHistory. onTick feeds the history
 * the player's position each tick and clears it when no world or player exists. drawHud reads
 * averages for the current window, measures the text, sizes and places the panel, and draws
 * everything between placement.begin and placement.end. The averaging window, brackets, graph and
 * background height come from the registered settings.
 */
package neutron.core.module.mods.momentum;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import neutron.core.features.momentum.SpeedHistory;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** HUD display for live movement speed in blocks per second. */
public final class MomentumModule extends HudElement {
  /**
   * Graph length and maximum window follow SpeedHistory, so every bar index and window stays
   * inside its buffer.
   */
  private static final int GRAPH_TICKS = SpeedHistory.GRAPH_TICKS;
  private static final int AVERAGE_TICKS = SpeedHistory.MAX_AVERAGING_TICKS;
  private static final int GRAPH_HEIGHT = 16;
  private static final int BAR_STEP = 2;
  /**
   * 40 bars set two pixels apart make an 80-pixel-wide graph.
   */
  private static final int GRAPH_WIDTH = GRAPH_TICKS * BAR_STEP;
  /**
   * Lower bound for the graph scale, so slow movement does not fill the full bar height.
   */
  private static final double MIN_GRAPH_PEAK = 10.0;

  private final RenderAccess.Momentum access;
  private final SpeedHistory history = new SpeedHistory();
  private final DecimalFormat speedFormat =
      new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
  private final double[] graph = new double[GRAPH_TICKS];

  private final BoolSetting average =
      register(new BoolSetting("Average Speed", true));
  private final NumberSetting averagingTicks =
      register(
          new NumberSetting(
              "Averaging Ticks", 1, AVERAGE_TICKS, 1, 5));
  private final BoolSetting vertical = register(new BoolSetting("Vertical Speed", false));
  private final BoolSetting showGraph = register(new BoolSetting("Speed Graph", false));
  private final BoolSetting brackets = register(new BoolSetting("Brackets", true));
  private final ColorSetting bracketColor =
      register(new ColorSetting("Bracket Color", 0xFFFFFF));
  private final BoolSetting staticHeight =
      register(new BoolSetting("Static Background Height", true));
  private final NumberSetting backgroundHeight =
      register(
          new NumberSetting(
              "Background Height",
              16,
              96,
              1,
              28));
  private final HudFormat format =
      new HudFormat(this, style, "", "{label}{value}",
          "Both speed rows support {label}, {value}, {speed}, {axis} and {unit}.");

  private MomentumModule(
      final GameAccess game, final RenderAccess.Momentum access) {
    super(
        game,
        "Momentum",
        "Shows movement speed in blocks per second.",
        Category.HUD,
        4f,
        36f,
        HudLayout.Anchor.TOP_LEFT,
        24f,
        250f,
        -1,
        HudStyle.Panel.LEGACY_BYTE_COUNTER,
        8,
        5);
    registerStaticWidth(true);
    this.access = access;
  }

  public static void register(
      final ModuleManager modules, final GameAccess game) {
    // With no game the module is still registered, with a null access; with a game it is
    // registered only when momentum access exists.
    final RenderAccess.Momentum access =
        game == null ? null : game.momentumAccess();
    if (game == null || access != null) modules.register(new MomentumModule(game, access));
  }

  @Override
  public void onTick() {
    final Object world = access.world();
    final Object player = access.player();
    if (world == null || player == null) {
      history.clear();
      return;
    }
    final RenderAccess.Vec position = access.position(player);
    history.sample(world, player, position.x, position.y, position.z);
  }

  @Override
  protected void onDisable() {
    history.clear();
  }

  @Override
  protected void drawHud(
      final Renderer renderer,
      final int screenW,
      final int screenH,
      final float partialTicks) {
    // Nothing is drawn unless the history was sampled for this exact world and player, so a
    // reading from an earlier session never shows.
    if (!history.matches(access.world(), access.player())) return;
    final HudFont font = style.font(renderer, renderer.value);
    // A window of 1 shows the latest tick's speed without averaging.
    final int window = average.isOn() ? ((Double) averagingTicks.get()).intValue() : 1;
    HudFormat.Line groundLabel = reading("", "horizontal", history.horizontal(0, window));
    HudFormat.Line upLabel = vertical.isOn()
        ? reading("Y ", "vertical", history.vertical(window))
        : null;
    final boolean drawBrackets = brackets.isOn();
    final boolean drawGraph = showGraph.isOn();
    final float bracketsWidth =
        drawBrackets ? font.width("[") + font.width("]") : 0f;
    // Width left for text inside the box after horizontal padding and both brackets; both rows are
    // cut with an ellipsis to fit it.
    final float available =
        placement.boxWidth(Float.POSITIVE_INFINITY) - 2 * style.padX() - bracketsWidth;
    groundLabel = groundLabel.ellipsis(font, available);
    if (upLabel != null) upLabel = upLabel.ellipsis(font, available);

    float contentWidth = groundLabel.width(font);
    if (upLabel != null) contentWidth = Math.max(contentWidth, upLabel.width(font));
    contentWidth += bracketsWidth;
    float contentHeight = lineHeight(font, upLabel == null ? 1 : 2);
    if (drawGraph) {
      // The graph adds its 16 pixels plus a 2-pixel gap below the text, and widens the panel to at
      // least 80 pixels.
      contentWidth = Math.max(contentWidth, GRAPH_WIDTH);
      contentHeight += GRAPH_HEIGHT + 2f;
    }
    final float panelWidth =
        placement.layoutWidth(
            (float) Math.ceil(contentWidth + 2 * style.padX()));
    float panelHeight = contentHeight + 2 * style.padY();
    // The fixed minimum height applies only to framed panels, so an unframed panel keeps its
    // content height.
    if (style.framed() && staticHeight.isOn()) {
      panelHeight = Math.max(panelHeight, backgroundHeight.getFloat());
    }
    placement.begin(screenW, screenH, panelWidth, panelHeight);
    // The finally block makes sure end follows every begin, even when drawing throws.
    try {
      plate(renderer, panelWidth, panelHeight);
      // Centres the content block vertically when the static height makes the panel taller than
      // its content.
      float y = Math.round((panelHeight - contentHeight) / 2f);
      drawReading(renderer, font, groundLabel, panelWidth, y, drawBrackets);
      y += font.drawHeight + 2f;
      if (upLabel != null) {
        drawReading(renderer, font, upLabel, panelWidth, y, drawBrackets);
        y += font.drawHeight + 2f;
      }
      if (drawGraph) {
        final float graphX = Math.round((panelWidth - GRAPH_WIDTH) / 2f);
        // The baseline sits at the bottom of the 16-pixel graph area, below the last text row.
        drawGraph(renderer, graphX, y + GRAPH_HEIGHT - 1f, window);
      }
    } finally {
      placement.end();
    }
  }

  private HudFormat.Line reading(
      final String label, final String axis, final double speed) {
    // The root locale keeps a dot as the decimal separator, so 4.3171 becomes "4.32".
    final String number = speedFormat.format(speed);
    // Passes the label and full value, plus the speed, axis and unit placeholders named in the
    // format help text.
    return format.row(
        label,
        number + " blocks/s",
        "speed",
        number,
        "axis",
        axis,
        "unit",
        "blocks/s");
  }

  private void drawReading(
      final Renderer renderer,
      final HudFont font,
      final HudFormat.Line text,
      final float width,
      final float y,
      final boolean drawBrackets) {
    final float textWidth = text.width(font);
    final float openWidth = drawBrackets ? font.width("[") : 0f;
    final float closeWidth = drawBrackets ? font.width("]") : 0f;
    // Centres the opening bracket, the text and the closing bracket as one run within the panel
    // width.
    final float x = Math.round((width - textWidth - openWidth - closeWidth) / 2f);
    if (drawBrackets) {
      label(renderer, font, "[", x, y, bracketColor.get());
      label(
          renderer,
          font,
          "]",
          x + openWidth + textWidth,
          y,
          bracketColor.get());
    }
    format.draw(renderer, font, text, x + openWidth, y, color());
  }

  private void drawGraph(
      final Renderer renderer,
      final float x,
      final float baseline,
      final int window) {
    final int size = history.graphSize();
    // Starts at 10 so bars are always scaled against at least 10 blocks/s.
    double peak = MIN_GRAPH_PEAK;
    for (int i = 0; i < size; i++) {
      // Bar i is the horizontal speed i ticks ago, averaged over the same window as the readout.
      graph[i] = history.horizontal(i, window);
      peak = Math.max(peak, graph[i]);
    }
    renderer.rect(x, baseline, GRAPH_WIDTH, 1f, dimColor());
    for (int i = 0; i < size; i++) {
      // Scales to at most 15 pixels; for example, 5 blocks/s with a peak of 10 gives round(7.5) =
      // 8.
      final int height = (int) Math.round(graph[i] * (GRAPH_HEIGHT - 1) / peak);
      if (height <= 0) continue;
      // The newest bar sits at x+79 on the right edge and each older one moves 2 pixels left, so
      // bar 39 lands at x+1.
      final float barX =
          x + GRAPH_WIDTH - BAR_STEP + 1 - i * BAR_STEP;
      renderer.rect(barX, baseline - height, 1f, height, color());
    }
  }
}
