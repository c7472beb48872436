/*
 * Draws a HUD element with up to three rows, each behind its own toggle: current saturation, and
 * the held food's hunger and saturation restore. It registers only when the game supplies a
 * SaturationAccess, or when no game is given at all. Each frame drawHud reads fresh values from
 * that access and formats them through FoodReadout. It then passes the rows to the base class's
 * drawValues with this element's colour. Each row fills only its own named placeholder and blanks
 * the other two, so one template works for every row.
 */
package neutron.core.module.mods.saturation;

import java.util.ArrayList;
import java.util.List;

import neutron.core.features.saturation.FoodReadout;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.ModuleManager;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/**
 * Shows current saturation and what your held item would give on top of it: its hunger restore
 * and saturation bonus.
 */
public final class SaturationModule extends HudElement {

    private final SaturationAccess access;

    private final BoolSetting showSaturation = register(new BoolSetting("Show Saturation", true));
    private final BoolSetting showHeldHunger = register(new BoolSetting("Show Held Item Hunger", true));
    private final BoolSetting showHeldSaturation = register(new BoolSetting("Show Held Item Saturation", true));

    /**
     * The placeholder names in the help text must match the keys passed to format.row in drawHud,
     * or the custom templates will not resolve them.
     */
    private final HudFormat format = new HudFormat(this, style, "",
            "{label} {value}",
            "All rows support {label} and {value}. Each reading also has {saturation}, {hunger} or {heldSaturation}.");

    private SaturationModule(GameAccess game, SaturationAccess access) {
        super(game, "Saturation",
                "Shows your saturation and the food value of your held item.",
                Category.HUD,
                4, 72, HudLayout.Anchor.LEFT, 24, 240, 0xFFFFC600);
        this.access = access;
    }

    public static void registerIfAvailable(ModuleManager modules, GameAccess game) {
        SaturationAccess access = game == null ? null : game.saturationAccess();
        // A null game still registers the module with a null access, and drawHud then draws
        // nothing. A game without saturation support is skipped entirely.
        if (game != null && access == null) return;

        modules.register(new SaturationModule(game, access));
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        // The access is null only on the null-game path of registerIfAvailable.
        if (access == null) return;

        List<HudFormat.Line> lines = new ArrayList<>(3);
        if (showSaturation.isOn()) {
            float saturation = access.saturation();
            String value = FoodReadout.saturation(saturation);
            // A NaN or infinite saturation drops just this row, and the held rows can still show.
            if (value != null) {
                lines.add(format.row("Saturation", value,
                        "saturation", value, "hunger", "", "heldSaturation", ""));
            }
        }

        // heldFood is queried once, and only when at least one held row is wanted. A null result
        // drops both held rows.
        if (showHeldHunger.isOn() || showHeldSaturation.isOn()) {
            SaturationAccess.HeldFood held = access.heldFood();
            if (held != null) {
                if (showHeldHunger.isOn()) {
                    String value = FoodReadout.hunger(held.hunger);
                    lines.add(format.row("Held Hunger", value,
                            "saturation", "", "hunger", value, "heldSaturation", ""));
                }
                if (showHeldSaturation.isOn()) {
                    String value = FoodReadout.heldSaturation(held.saturation);
                    lines.add(format.row("Held Saturation", value,
                            "saturation", "", "hunger", "", "heldSaturation", value));
                }
            }
        }

        // With every toggle off, or no value available, nothing is drawn at all, not even an empty
        // box.
        if (lines.isEmpty()) return;

        drawValues(r, width, height, r.value, format, color(), lines.toArray(new HudFormat.Line[0]));
    }
}
