/*
 * Draws a HUD block of player position rows, with optional facing and biome rows. Each frame
 * drawHud reads the player state and stops early when there is none. Otherwise rows turns the
 * state and the current Facing, Biome and Decimals settings into formatted lines through
 * CoordinatesText. drawValues then renders those lines with the value font and the colour set.
 */
package neutron.core.module.hud;

import neutron.core.game.GameAccess;
import neutron.core.game.PlayerState;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.hud.CoordinatesText;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** Shows player coordinates, compass direction, heading and biome. */
public final class CoordinatesModule extends HudElement {
    private final HudFormat display = new HudFormat(this, style, "",
            "{label} {value}", "Position, facing and biome rows: {label} row name, {value} row data, {x} {y} {z} {direction} {yaw} {biome}");
    /**
     * Read on every rows call, so toggling it changes the output on the next frame.
     */
    private final BoolSetting facing = register(new BoolSetting("Facing", true));
    private final BoolSetting biome = register(new BoolSetting("Biome", false));
    private final NumberSetting decimals = register(new NumberSetting("Decimals", 0, 3, 1, 1));

    public CoordinatesModule(GameAccess game) {
        super(game, "Coordinates", "Shows your position, facing and biome.", Category.HUD, 4, 30,
                HudLayout.Anchor.TOP_LEFT, 24, 200, -1);
    }

    @Override
    protected void drawHud(Renderer renderer, int screenW, int screenH, float partialTicks) {
        PlayerState state = game.playerState();
        // With no player state there is nothing to report, so the element draws nothing this
        // frame.
        if (state == null) return;
        // One main colour followed by two dimmed entries, passed in this order to drawValues.
        int[] colors = {color(), dimColor(), dimColor()};
        drawValues(renderer, screenW, screenH, renderer.value, display, colors, rows(state));
    }

    /**
     * Package-private and free of rendering. Passing HudFormat.Line[]::new lets CoordinatesText
     * build an array of this package's Line type.
     */
    HudFormat.Line[] rows(PlayerState state) {
        return CoordinatesText.rows(state.x, state.y, state.z, state.yaw, state.biomeName,
                facing.isOn(), biome.isOn(), decimals.getDouble(), display, HudFormat.Line[]::new);
    }
}
