/*
 * Portable variant of the effect list that reads names from each PotionState, using the state's id
 * when no name is set. Settings are looked up by name through flag and number. Remaining time
 * comes first from an optional PotionDurationText adapter and otherwise from the shared tick
 * formatter. Lines are built with PotionText.row and drawn through drawValues in the caption font.
 */
package neutron.core.portable.features.hud;

import java.util.List;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.Numbers;
import neutron.core.ui.hud.PotionText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.PotionDurationText;
import neutron.spi.state.PotionState;

/** Active potion effects with adapter-provided game durations. */
public final class PotionEffectsModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "", "{label}{gap}{value}");
    private final PotionDurationText durations;

    public PotionEffectsModule(GameAccess game) {
        // Passing null means durationText always falls through to the built-in formatting.
        this(game, null);
    }
    public PotionEffectsModule(GameAccess game, PotionDurationText durations) {
        super(game, "Potion Effects", "Right", -18, 25, 88, 50); this.durations = durations; }

    @Override void draw(Canvas canvas, Frame frame) {
        List<PotionState> potions = game.potions();
        if (potions.isEmpty()) return;
        // Row count is the effect count capped at the rounded Max Effects value (1 to 12, default
        // 8).
        int rows = Math.min(potions.size(), Math.round(number("Max Effects", 1, 12, 1, 8)));
        HudFormat.Line[] lines = new HudFormat.Line[rows];
        for (int i = 0; i < rows; i++) {
            PotionState p = potions.get(i);
            String name = p.name == null ? p.id : p.name;
            String time = flag("Duration", true) ? durationText(p) : "";
            lines[i] = (HudFormat.Line) PotionText.row(display, name, p.amplifier, flag("Levels", true), time);
        }
        drawValues(canvas, frame, UiFont.CAPTION, display, color(), lines);
    }

    private String durationText(PotionState potion) {
        if (durations != null) {
            // A null result from the adapter defers to the built-in formatting below.
            String value = durations.formatDuration(potion);
            if (value != null) return value;
        }
        // A duration of -1 ticks is shown as an infinity sign; every other value goes to
        // Numbers.duration.
        return potion.durationTicks == -1 ? "∞" : Numbers.duration(potion.durationTicks);
    }
}
