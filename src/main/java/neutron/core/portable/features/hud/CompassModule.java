/*
 * Draws the same compass for the portable HUD layer. Settings are read by name through flag and
 * number, with their defaults given at each call. Yaw becomes a bearing and a cardinal name, and
 * every size is computed before drawing. placement.draw then runs a lambda that paints the plate,
 * the ticks, the letters, the strip, the centre marker and the optional bearing row.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.CompassStrip;
import neutron.core.ui.hud.Direction;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.state.PlayerState;

/**
 * The horizontal compass: a centred readout, a tick strip that glides beneath
 * a fixed centre marker, and the bearing as a number.
 */
public final class CompassModule extends HudModule {

    private final HudFormat display = new HudFormat(this,
        "", "{label} {value}");
    private static final float ROW_GAP = 2F;

    public CompassModule(GameAccess game) {
        super(game, "Compass", "Top", 0, 24, 38, 4);
    }

    @Override
    void draw(Canvas canvas, Frame frame) {
        HudFont keyFont = font(canvas, UiFont.KEY);
        HudFont valueFont = font(canvas, UiFont.VALUE);
        PlayerState self = game.playerState();
        if (self == null) {
            return;
        }
        float heading = Direction.bearing(self.yaw);
        String cardinal = Direction.cardinal(self.yaw);
        String heads = Integer.toString(Math.round(heading));
        // Degrees is read again for the height using the same name and default, so the readout and
        // the reserved row always agree.
        HudFormat.Line readout = flag("Degrees", true)
            ? display.row(cardinal, heads, new String[]{"direction", cardinal, "degrees", heads}) : null;
        float localWidth = valueBoxWidth();
        float contentWidth = Math.max(0F, localWidth - 2f * padX());
        // The named width is capped to the content width, so the strip stays inside the padding.
        float track = Math.min(number("Width", 60, 320, 10, 150), contentWidth);
        HudFormat.Line fitted = readout == null ? null : readout.ellipsis(valueFont, contentWidth);
        float localHeight = 2f * padY() + keyFont.drawHeight + ROW_GAP + 9f
            + (flag("Degrees", true) ? ROW_GAP + valueFont.drawHeight : 0F);

        // The lambda captures the sizes computed above; placement.draw receives the same width and
        // height that the plate uses.
        placement.draw(canvas, frame, localWidth, localHeight, () -> {
            plate(canvas, localWidth, localHeight);
            // Centres the track: content 112 and track 100 put left at padX + 6.
            float left = padX() + (contentWidth - track) / 2f;
            float lettersTop = padY();
            float stripTop = lettersTop + keyFont.drawHeight + ROW_GAP;
            if (flag("Ticks", true)) {
                CompassStrip.ticks(heading, left, stripTop, track, (x, y, h, major) -> canvas.rect(x, y, 1f, h,
                    major ? dimColor() : HudColors.fade(dimColor(), 0.45f)));
            }
            CompassStrip.letters(heading, left, track, keyFont::width, (letter, pos, centre) ->
                label(canvas, keyFont, letter, pos, lettersTop, centre ? color() : dimColor()));
            // The translucent backing is painted over the ticks, so they still show through its
            // 0x24 alpha.
            canvas.rounded(left, stripTop, track, 9f, 3f, 0x24FFFFFF);
            // A 2-unit-wide marker is centred on the track midpoint, so it stays fixed while the
            // ticks and letters shift with the heading.
            canvas.rect(left + track / 2f - 1f, stripTop, 2f, 9f, HudColors.fade(accent(), 0.9f));
            if (fitted != null) {
                // The bearing row sits one gap below the 9-unit strip and is centred on the track
                // by its fitted width.
                float textY = stripTop + 9f + ROW_GAP;
                display.draw(canvas, valueFont, fitted, left + (track - fitted.width(valueFont)) / 2f, textY, color());
            }
        });
    }
}
