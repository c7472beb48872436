/*
 * Draws a horizontal compass on the HUD each frame from the player's yaw. The yaw becomes a
 * bearing and a cardinal name. These feed a row of letters, an optional tick strip under a fixed
 * centre marker, and an optional numeric bearing row. The Width, Degrees and Ticks settings shape
 * the layout, and the strip is narrowed to fit inside the box padding. All drawing happens between
 * placement.begin and placement.end, with end in a finally block so the pair stays balanced even
 * if a draw call throws.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.CompassStrip;
import neutron.core.ui.hud.Direction;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;
import neutron.core.ui.theme.Theme;

/**
 * The horizontal compass: a centred readout, a tick strip that glides beneath
 * a fixed centre marker, and the bearing as a number.
 */
public final class CompassModule extends HudElement {

    /**
     * Formatter for the bearing row; its help text names {direction} and {degrees} as aliases,
     * which drawHud supplies as extra key/value pairs.
     */
    private final HudFormat display = new HudFormat(this, style,
        "", "{label} {value}",
        "Bearing row: {label} or {direction} cardinal, {value} or {degrees} heading");
    private static final float ROW_GAP = 2F;

    /**
     * Preferred track width; at draw time it is capped to the content width, so a large value
     * never pushes the strip past the padding.
     */
    private final NumberSetting width = register(new NumberSetting("Width", 60, 320, 10, 150));
    private final BoolSetting degrees = register(new BoolSetting("Degrees", true));
    private final BoolSetting ticks = register(new BoolSetting("Ticks", true));

    public CompassModule(GameAccess game) {
        super(game, "Compass", "Horizontal compass with your bearing.",
            Category.HUD, 38f, 4f, HudLayout.Anchor.TOP, 0f, 24f, -1);
    }

    @Override
    protected void drawHud(Renderer ui, int sw, int sh, float pt) {
        HudFont keyFont = style.font(ui, ui.key);
        HudFont valueFont = style.font(ui, ui.value);
        PlayerState self = game.playerState();
        // Returning before placement.begin means no unmatched end call is made when there is no
        // player.
        if (self == null) {
            return;
        }
        float heading = Direction.bearing(self.yaw);
        String cardinal = Direction.cardinal(self.yaw);
        // The string is the rounded bearing, so 359.6 shows as 360.
        String heads = Integer.toString(Math.round(heading));
        // A null readout marks the Degrees row as off, and both the fitting and the drawing steps
        // below key on that null.
        HudFormat.Line readout = degrees.isOn()
            ? display.row(cardinal, heads, new String[]{"direction", cardinal, "degrees", heads}) : null;
        float localWidth = boxWidth.getFloat();
        // Clamped at zero so a box narrower than its padding never yields a negative width.
        float contentWidth = Math.max(0F, localWidth - 2f * style.padX());
        // With Width 150, a 120-wide box and padX 4, the content is 112 and the track becomes 112.
        float track = Math.min(width.getFloat(), contentWidth);
        HudFormat.Line fitted = readout == null ? null : readout.ellipsis(valueFont, contentWidth);
        // The height is the top and bottom padding, the letter row, a gap, the 9-unit strip, and
        // another gap plus the value row only when Degrees is on.
        float localHeight = 2f * style.padY() + keyFont.drawHeight + ROW_GAP + 9f
            + (degrees.isOn() ? ROW_GAP + valueFont.drawHeight : 0F);

        placement.begin(sw, sh, localWidth, localHeight);
        try {
            plate(ui, localWidth, localHeight);
            // Centres the track in the content area, so content 112 and track 100 give left = padX
            // + 6.
            float left = style.padX() + (contentWidth - track) / 2f;
            float lettersTop = style.padY();
            float stripTop = lettersTop + keyFont.drawHeight + ROW_GAP;
            if (ticks.isOn()) {
                CompassStrip.ticks(heading, left, stripTop, track, (x, y, h, major) -> ui.rect(x, y, 1f, h,
                    major ? dimColor() : Theme.fade(dimColor(), 0.45f)));
            }
            CompassStrip.letters(heading, left, track, keyFont::width, (letter, pos, centre) ->
                label(ui, keyFont, letter, pos, lettersTop, centre ? color() : dimColor()));
            // Drawn after the ticks and letters, so its low alpha (0x24) tints over them instead
            // of hiding them.
            ui.rounded(left, stripTop, track, 9f, 3f, 0x24FFFFFF);
            ui.rect(left + track / 2f - 1f, stripTop, 2f, 9f, Theme.fade(ui.theme.accent(), 0.9f));
            if (fitted != null) {
                float textY = stripTop + 9f + ROW_GAP;
                // The text was fitted to contentWidth rather than to the track, so it can reach
                // past the track edges while staying inside the padding.
                display.draw(ui, valueFont, fitted, left + (track - fitted.width(valueFont)) / 2f, textY, color());
            }
        } finally {
            placement.end();
        }
    }
}
