/*
 * Counts the healing potions in the player's inventory each frame and shows the number. A stack
 * counts when its item is a potion (optionally only a splash potion) and one of its effects is
 * instant health, whether the adapter names it by id ("minecraft:instant_health"), by display name
 * ("Instant Health") or by the old name ("potion.heal").
 */
package neutron.core.portable.features.n2s;

import java.util.Locale;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.port.ConsumableInventory;

/** The number of healing potions carried. */
final class PotionCounter extends Panel {
    /** Main inventory 0-35, armor 36-39 and the offhand 40. */
    private static final int SLOTS = 41;

    private final GameAccess game;
    private final ConsumableInventory access;

    PotionCounter(GameAccess game, ConsumableInventory access) {
        super("Potion Counter", ConsumableInventory.class, Plate.COUNTER, HudLayout.Anchor.LEFT,
                24, 190, 4, 62, 5, 2, -1, "{label} {value}");
        this.game = game;
        this.access = access;
        define("Splash Only", true);
        define("Hide Zero", false);
    }

    /** Healing potions across the inventory slots. */
    int count() {
        int total = 0;
        for (int i = 0; i < SLOTS; i++) {
            ConsumableInventory.Stack stack = access.slot(i);
            if (stack != null && counts(stack, on("Splash Only"))) total += stack.count();
        }
        return total;
    }

    static boolean counts(ConsumableInventory.Stack stack, boolean splashOnly) {
        String item = stack.itemId() == null ? "" : stack.itemId();
        if (!(splashOnly ? item.endsWith("splash_potion") : item.endsWith("potion"))) return false;
        for (String effect : stack.effects()) {
            String name = effect.toLowerCase(Locale.ROOT).replace(' ', '_');
            if (name.endsWith("instant_health") || name.endsWith("heal") || name.endsWith("healing"))
                return true;
        }
        return false;
    }

    @Override void draw(Canvas r, Frame frame) {
        if (!game.isInWorld()) return;
        int count = count();
        if (count == 0 && on("Hide Zero")) return;
        String value = Integer.toString(count);
        HudFont font = font(r, UiFont.VALUE);
        HudFormat.Line line = format.row("Pots", value, "count", value);
        float w = placement.layoutWidth(line.width(font) + 2 * padX()), h = font.drawHeight + 2 * padY();
        placement.draw(r, frame, w, h, () -> {
            plate(r, w, h);
            HudFormat.Line fit = line.ellipsis(font, w - 2 * padX());
            format.draw(r, font, fit, textX(0, w, fit.width(font), padX()),
                    textY(0, h, font.drawHeight, padY()), color());
        });
    }
}
