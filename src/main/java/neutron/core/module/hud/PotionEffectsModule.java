/*
 * Draws a right-anchored HUD list of the player's active status effects, one line per effect.
 * drawHud reads the effect list from the game each frame and resolves each numeric id to a label
 * through NAMES. It formats the remaining time only while Duration is on, and PotionText.row
 * merges name, level and time into the shared display format. drawValues then draws every line in
 * the caption font and element colour. Nothing is drawn when no effect is active.
 */
package neutron.core.module.hud;

import java.util.List;

import neutron.core.game.GameAccess;
import neutron.core.game.PotionState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.Numbers;
import neutron.core.ui.hud.PotionText;
import neutron.core.ui.render.Renderer;

/** Active status effects and remaining time. */
public final class PotionEffectsModule extends HudElement {
    private final HudFormat display = new HudFormat(this, style, "",
            "{label}{gap}{value}",
            "Each effect: {label} effect name, {value} visible level and time, {name} {level} {duration} {gap}");
    /**
     * Indexed by effect id; the null slots (index 0 and one gap) make name fall back to a generic
     * label.
     */
    private static final String[] NAMES = {
            null, "Speed", "Slowness", "Haste", "Mining Fatigue", "Strength", "Instant Health",
            "Instant Damage", "Jump Boost", "Nausea", "Regeneration", "Resistance",
            "Fire Resistance", "Water Breathing", "Invisibility", "Blindness", "Night Vision",
            "Hunger", "Weakness", "Poison", "Wither", "Health Boost", "Absorption", "Saturation",
            "Glowing", null, "Luck", "Bad Luck"};

    private final BoolSetting duration = (BoolSetting) register(new BoolSetting("Duration", true));
    private final BoolSetting levels = (BoolSetting) register(new BoolSetting("Levels", true));
    private final NumberSetting maxRows = (NumberSetting) register(new NumberSetting("Max Effects", 1, 12, 1, 8));

    public PotionEffectsModule(GameAccess game) {
        super(game, "Potion Effects", "Active status effects with their remaining time.",
                Category.HUD, 88, 50, HudLayout.Anchor.RIGHT, -18, 25, 0xFFFFFFFF);
    }

    @Override protected void drawHud(Renderer renderer, int sw, int sh, float t) {
        List<PotionState> potions = game.potions();
        if (potions.isEmpty()) return;
        // Rows are the effect count capped by the rounded Max Effects value (1 to 12, default 8):
        // 5 effects show 5 rows, 12 effects show 8, and only the first entries of the list appear.
        int rows = Math.min(potions.size(), (int) Math.round(maxRows.getDouble()));
        HudFormat.Line[] lines = new HudFormat.Line[rows];
        for (int i = 0; i < rows; i++) {
            PotionState p = potions.get(i);
            String name = name(p.id);
            // With Duration off an empty time string is still passed, so the line format stays the
            // same.
            String time = duration.isOn() ? Numbers.duration(p.durationTicks) : "";
            lines[i] = (HudFormat.Line) PotionText.row(display, name, p.amplifier, levels.isOn(), time);
        }
        drawValues(renderer, sw, sh, renderer.caption, display, color(), lines);
    }

    private static String name(int id) {
        // The bounds and null checks send out-of-range or unnamed ids to "Effect <id>", e.g. id 1
        // gives "Speed" and id 25 gives "Effect 25".
        return id >= 0 && id < NAMES.length && NAMES[id] != null ? NAMES[id] : "Effect " + id;
    }
}
