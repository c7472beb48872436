/*
 * Builds the same coordinate rows as the settings-based module through the shared CoordinatesText
 * helper, for the Canvas and Frame interface. Facing, Biome and Decimals are looked up by name
 * with defaults at each draw rather than held as registered fields.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.CoordinatesText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.state.PlayerState;

public final class CoordinatesModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "", "{label} {value}");

    public CoordinatesModule(GameAccess game) {
        super(game, "Coordinates", "Top Left", 24, 200, 4, 30);
    }

    @Override
    void draw(Canvas canvas, Frame frame) {
        PlayerState state = game.playerState();
        // Drawing is skipped when no player state is available.
        if (state == null) return;
        int[] colors = {color(), dimColor(), dimColor()};
        drawValues(canvas, frame, UiFont.VALUE, display, colors, rows(state));
    }

    /**
     * The defaults given to flag and number must match the other module's settings to keep both
     * outputs alike.
     */
    private HudFormat.Line[] rows(PlayerState state) {
        return CoordinatesText.rows(state.x, state.y, state.z, state.yaw, state.biomeName,
                flag("Facing", true), flag("Biome", false), number("Decimals", 0, 3, 1, 1), display, HudFormat.Line[]::new);
    }
}
