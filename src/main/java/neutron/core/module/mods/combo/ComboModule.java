/*
 * Shows the combo count as a HUD element. Game ticks and the player's own attacks feed a
 * living-entity ComboCounter, and the user timeout in seconds is converted to nanoseconds for each
 * sample. The count is drawn in a panel with optional coloured brackets, shortened with an
 * ellipsis to fit the box width.
 */
package neutron.core.module.mods.combo;

import neutron.core.features.combo.ComboCounter;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFont;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.hud.HudStyle;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class ComboModule extends HudElement {

    private final HudFormat display = new HudFormat(this, "Combo", "{value} {label}");
    private final NumberSetting timeout = (NumberSetting) register(new NumberSetting("Timeout (s)", 0.5, 10.0, 0.5, 3.0));
    private final BoolSetting brackets = (BoolSetting) register(new BoolSetting("Brackets", true));
    private final ColorSetting bracketColor = (ColorSetting) register(new ColorSetting("Bracket Color", 0xFFFFFFFF));
    private final BoolSetting staticHeight = (BoolSetting) register(new BoolSetting("Static Background Height", true));
    private final NumberSetting backgroundHeight = (NumberSetting) register(new NumberSetting("Background Height", 18, 64, 1, 28));
    private final RenderAccess.Combo access;
    private final ComboCounter counter;

    public ComboModule(GameAccess game, RenderAccess.Combo access) {
        super(game, "Combo", "Counts consecutive hits on a target until you take damage or the streak expires.",
                Category.HUD, 4, 75, HudLayout.Anchor.LEFT, 24, 190, -1, HudStyle.Panel.COUNTER, 8, 5);
        registerStaticWidth(true);
        this.access = access;
        this.counter = ComboCounter.forLivingEntities(access == null ? null : access::hurtTime);
    }

    @Override
    protected void onDisable() { counter.clear(); }

    @Override
    public void onTick() { sample(access.world(), access.player(), System.nanoTime()); }

    public void attack(Object attacker, Object target) {
        var player = access.player();
        var world = access.world();
        // Only attacks made by the local player on a living entity other than themselves are
        // counted.
        if (world == null || player == null || player != attacker || target == player || !access.isLiving(target)) return;

        long now = System.nanoTime();
        // Sampling first applies any pending reset or expiry before the new attempt is added.
        // Otherwise a reset in this sample, such as one from the player taking damage, would
        // discard the attempt just recorded.
        sample(world, player, now);
        counter.attack(target, now);
    }

    private void sample(Object world, Object player, long now) {
        // For example, 3.0 seconds becomes 3,000,000,000 ns. The cast truncates any fraction of a
        // nanosecond.
        counter.sample(world, player, now, (long) (timeout.getDouble() * 1e9));
    }

    @Override
    protected void drawHud(Renderer r, int screenWidth, int screenHeight, float partialTicks) {
        HudFont font = style.font(r, r.value);
        var text = display.line(Integer.toString(counter.count()));
        float bracketWidth = brackets.isOn() ? font.width("[") : 0.0f;
        // The usable text width is the box width minus horizontal padding and border inset on both
        // sides.
        float available = placement.boxWidth(Float.POSITIVE_INFINITY) - 2.0f * (style.padX() + style.borderInset());
        // Room for both brackets is reserved before truncating, so the count shrinks instead of
        // the brackets being cut off.
        text = text.ellipsis(font, available - bracketWidth - (brackets.isOn() ? font.width("]") : 0.0f));
        float textWidth = text.width(font);
        float rowWidth = textWidth + bracketWidth + (brackets.isOn() ? font.width("]") : 0.0f);
        boolean framed = style.framed();
        float width = placement.layoutWidth(rowWidth + 2.0f * style.padX());
        float height = font.drawHeight + 2.0f * style.padY();
        // Only framed panels use the static height, which works as a minimum. For example, a font
        // height of 9 plus padding of 5 on each side gives 19, which is raised to the default 28.
        if (framed) height = staticHeight.isOn() ? Math.max(height, backgroundHeight.getFloat()) : height;

        placement.begin(screenWidth, screenHeight, width, height);
        // end is in a finally block so that placement.begin always has a matching end, even if
        // drawing throws.
        try {
            plate(r, width, height);
            float x = style.textX(0.0f, width, rowWidth, style.padX());
            float y = style.textY(0.0f, height, font.drawHeight, style.padY());
            if (brackets.isOn()) {
                label(r, font, "[", x, y, (Integer) bracketColor.get());
                // The closing bracket goes after the opening bracket's width plus the possibly
                // shortened text width.
                label(r, font, "]", x + bracketWidth + textWidth, y, (Integer) bracketColor.get());
            }
            display.draw(r, font, text, x + bracketWidth, y, color());
        } finally { placement.end(); }
    }
}
