/*
 * Lists the worn armour pieces, one row per occupied slot from helmet to boots, through ArmorText.
 * Each row shows the slot name and the durability text, and its colour moves toward red as the
 * piece wears down. Nothing is drawn while no armour is worn.
 */
package neutron.core.portable.features.hud;

import java.util.ArrayList;
import java.util.List;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.ArmorText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.state.ItemState;

/** Worn armour with remaining durability. */
public final class ArmorStatusModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "", "{label}{gap}{value}");

    public ArmorStatusModule(GameAccess game) {
        super(game, "Armor Status", "Left", 24, -100);
    }

    @Override void draw(Canvas canvas, Frame frame) {
        ItemState[] armor = game.armor();
        if (armor == null) return;
        HudFont font = font(canvas, UiFont.CAPTION);
        float maximum = valueBoxWidth() - 2 * (padX() + borderInset());
        boolean names = flag("Slot Names", true), durability = flag("Durability", true);
        List<HudFormat.Line> rows = new ArrayList<>();
        int[] colors = new int[ArmorText.SLOT_COUNT];
        // The array is indexed like ArmorText's slots: helmet, chest, legs, boots.
        for (int slot = 0; slot < Math.min(armor.length, ArmorText.SLOT_COUNT); slot++) {
            ItemState item = armor[slot];
            if (item == null || item.count <= 0) continue;
            colors[rows.size()] = damageColor(1 - item.fraction());
            rows.add(ArmorText.row(display, slot, item.name == null ? item.id : item.name,
                    ArmorText.durability(item.remaining(), item.maxDamage), names, durability, maximum,
                    row -> row.width(font)));
        }
        if (rows.isEmpty()) return;
        drawValues(canvas, frame, UiFont.CAPTION, display, colors, rows.toArray(new HudFormat.Line[0]));
    }
}
