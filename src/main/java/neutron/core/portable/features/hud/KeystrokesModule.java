/*
 * Draws the movement keys as a grid of small plates, W above A S D, with optional mouse-button and
 * space-bar rows below. Each plate asks InputBackend whether its code is held on every draw and
 * is tinted toward the accent while it is. Key size follows the background width: three keys and
 * two gaps fill one row.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.InputBackend;

/** Held movement keys and mouse buttons. */
public final class KeystrokesModule extends HudModule {
    /** Legacy key codes of W, A, S, D and Space; mouse buttons are -100 + button. */
    private static final int W = 17, A = 30, S = 31, D = 32, SPACE = 57, LEFT_BUTTON = -100, RIGHT_BUTTON = -99;
    private static final float GAP = 2;
    private final InputBackend input;

    public KeystrokesModule(GameAccess game, InputBackend input) {
        super(game, "Keystrokes", "Bottom Right", -24, -24);
        this.input = input;
    }

    @Override void draw(Canvas canvas, Frame frame) {
        HudFont font = font(canvas, UiFont.KEY);
        float width = valueBoxWidth(), key = (width - 2 * GAP) / 3;
        boolean mouse = flag("Mouse Buttons", true), space = flag("Space Bar", true);
        float mouseHeight = font.drawHeight + 2 * padY(), spaceHeight = Math.max(6, font.drawHeight * 0.75f);
        float height = 2 * key + GAP + (mouse ? GAP + mouseHeight : 0) + (space ? GAP + spaceHeight : 0);
        placement.draw(canvas, frame, width, height, () -> {
            key(canvas, font, "W", W, key + GAP, 0, key, key);
            key(canvas, font, "A", A, 0, key + GAP, key, key);
            key(canvas, font, "S", S, key + GAP, key + GAP, key, key);
            key(canvas, font, "D", D, 2 * (key + GAP), key + GAP, key, key);
            float y = 2 * (key + GAP);
            if (mouse) {
                float half = (width - GAP) / 2;
                key(canvas, font, "LMB", LEFT_BUTTON, 0, y, half, mouseHeight);
                key(canvas, font, "RMB", RIGHT_BUTTON, half + GAP, y, half, mouseHeight);
                y += mouseHeight + GAP;
            }
            if (space) {
                key(canvas, font, "", SPACE, 0, y, width, spaceHeight);
                // The space bar carries a short line instead of a name.
                canvas.rect(width / 2 - 10, y + spaceHeight / 2 - 0.5f, 20, 1, HudColors.fade(color(), number("Text Opacity", 0, 100, 1, 100) / 100));
            }
        });
    }

    /** One key plate, pressed while its code is held, with its name placed by the centering settings. */
    private void key(Canvas canvas, HudFont font, String name, int code, float x, float y, float width, float height) {
        plate(canvas, x, y, width, height, input.down(code) ? 1 : 0);
        if (name.isEmpty()) return;
        label(canvas, font, name, textX(x, width, font.width(name), x + padX()),
                textY(y, height, font.drawHeight, y + padY()), color());
    }
}
