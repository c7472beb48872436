/*
 * Shows the player's view angles, yaw wrapped to -180..180 and pitch, one row each. Unlike the
 * other panels the box follows the text width unless Static Background Width is turned on, as
 * HudPlacement expects for this module.
 */
package neutron.core.portable.features.s2z;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.Numbers;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.state.PlayerState;

/** Yaw and pitch on the HUD. */
final class ViewAnglesModule extends Panel {
    private final NumberSetting decimals = register(new NumberSetting("Decimals", 0, 3, 1, 1));
    /** Read by name through HudPlacement.boxWidth; registered so the menu offers it. */
    private final BoolSetting staticWidth = register(new BoolSetting("Static Background Width", false));
    private final HudFormat display = new HudFormat(this, "{label} {value}", null);

    ViewAnglesModule(VersionAdapter adapter) {
        super(adapter, "View Angles", HudLayout.Anchor.TOP_LEFT, 24, 260, 4, 40, 0xFFFFFFFF,
                Panel.Style.STANDARD);
    }

    /** Yaw in -180..180, so 270 reads -90 and -190 reads 170. */
    static float wrap(float yaw) {
        float wrapped = yaw % 360;
        if (wrapped >= 180) wrapped -= 360;
        if (wrapped < -180) wrapped += 360;
        return wrapped;
    }

    @Override void draw(Canvas canvas, Frame frame) {
        PlayerState player = game.playerState();
        if (player == null) return;
        int places = decimals.get().intValue();
        HudFormat.Line[] rows = {
                display.row("Yaw", Numbers.fixed(wrap(player.yaw), places)),
                display.row("Pitch", Numbers.fixed(player.pitch, places))};
        HudFont font = font(canvas, UiFont.VALUE);
        float natural = 0;
        for (HudFormat.Line row : rows) natural = Math.max(natural, row.width(font));
        float width = placement.boxWidth(natural + 2 * paddingX.getFloat());
        float height = lineHeight(font, rows.length) + 2 * paddingY.getFloat();
        placed(canvas, frame, width, height, () -> {
            plate(canvas, width, height, false);
            float y = textY(0, height, lineHeight(font, rows.length), paddingY.getFloat());
            for (HudFormat.Line row : rows) {
                HudFormat.Line fit = row.ellipsis(font, width - 2 * paddingX.getFloat());
                display.draw(canvas, font, fit, textX(0, width, fit.width(font), paddingX.getFloat()),
                        y, color());
                y += font.drawHeight + 2;
            }
        });
    }
}
