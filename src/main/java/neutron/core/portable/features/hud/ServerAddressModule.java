/*
 * Shows the address of the current server through ServerAddressText, with or without its port;
 * singleplayer and no connection have their own words.
 */
package neutron.core.portable.features.hud;

import neutron.core.ui.hud.ServerAddressText;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** The address of the server being played on. */
public final class ServerAddressModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "", "{label}{value}");

    public ServerAddressModule(GameAccess game) {
        super(game, "Server Address", "Top Left", 10, 70);
    }

    @Override void draw(Canvas canvas, Frame frame) {
        String address = ServerAddressText.display(game.serverAddress(), flag("Show Port", false), game::isSingleplayer);
        drawSingleValue(canvas, frame, display, color(), display.line(address));
    }
}
