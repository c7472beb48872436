/*
 * Gives the same momentum readout as MomentumModule through the backend-neutral HudFeature. tick
 * samples the player position under the port's current token, collect emits the horizontal and
 * optional vertical rows, and graph draws the recent-speed bars. The token from port.current() is
 * passed as both world and player, so a token change resets the history and hides the rows until
 * new samples arrive.
 */
package neutron.core.portable.features.g2m;

import java.util.Locale;

import neutron.core.features.momentum.SpeedHistory;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mPlayerContext;
import neutron.spi.state.PlayerState;

/** Backend-neutral mirror of {@code MomentumModule}. */
final class Momentum extends HudFeature<G2mPlayerContext> {
  private final SpeedHistory history = new SpeedHistory();

  Momentum(final VersionAdapter adapter) {
    super("Momentum", adapter, G2mPlayerContext.class,
        HudLayout.Anchor.TOP_LEFT, 24f, 250f, 4f, 36f, HudFeature.Plate.MOMENTUM,
        "{label}{value}");
    define("Average Speed", true);
    define("Averaging Ticks", 5);
    define("Vertical Speed", false);
    define("Speed Graph", false);
    define("Brackets", true);
    define("Bracket Color", -1);
    define("Static Background Width", true);
    define("Static Background Height", true);
    define("Background Height", 28);
  }

  @Override
  public void tick() {
    final Object token = port.current();
    final PlayerState player = adapter.game().playerState();
    // A missing player state empties the history, so no speed is shown until a player exists
    // again.
    if (player == null) history.clear(); else history.sample(token, player.x, player.y, player.z);
  }

  @Override
  public void disable() { history.clear(); }

  private int window() {
    // Reads the setting within 1 to 20, matching what SpeedHistory can average; with averaging off
    // the latest tick is shown alone.
    return flag("Average Speed")
        ? integer("Averaging Ticks", 1, SpeedHistory.MAX_AVERAGING_TICKS) : 1;
  }

  @Override
  void collect() {
    final Object token = port.current();
    // Rows are emitted only when the history belongs to the current token.
    if (!history.matches(token)) return;
    reading("", "horizontal", history.horizontal(0, window()));
    if (flag("Vertical Speed")) reading("Y ", "vertical", history.vertical(window()));
  }

  private void reading(final String label, final String axis, final double speed) {
    final String value = String.format(Locale.ROOT, "%.2f", speed);
    final Line line = row(label, value + " blocks/s", color("Color"),
        "axis", axis, "speed", value, "unit", "blocks/s");
    if (flag("Brackets")) line.bracket();
  }

  @Override
  boolean centered() { return true; }

  private boolean framed() { return flag("Background") || flag("Border"); }

  @Override
  float minHeight() {
    return framed() && flag("Static Background Height")
        ? integer("Background Height", 16, 96) : 0f;
  }

  @Override
  float graphHeight() { return flag("Speed Graph") ? 18f : 0f; }

  @Override
  void graph(final Canvas c, final float total, final float baseline) {
    double peak = 10.0;
    final int window = window();
    for (int index = 0; index < history.graphSize(); index++)
      peak = Math.max(peak, history.horizontal(index, window));
    final int tint = color("Color");
    // Same layout as MomentumModule: 80 pixels for 40 bars set 2 apart, heights scaled to 15
    // pixels against a peak of at least 10, and the newest bar at x+79.
    final float x = Math.round((total - 80f) / 2f);
    // Keeps the tint's colour channels but replaces its alpha, so the baseline is drawn at a
    // different opacity than the bars.
    c.rect(x, baseline, 80f, 1f, 0xA6000000 | (tint & 0x00FFFFFF));
    for (int index = 0; index < history.graphSize(); index++) {
      final int height =
          (int) Math.round(history.horizontal(index, window) * 15.0 / peak);
      if (height > 0) c.rect(x + 79f - index * 2, baseline - height, 1f, height, tint);
    }
  }
}
