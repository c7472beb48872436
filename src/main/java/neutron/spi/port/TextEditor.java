/*
 * Port the host queries each frame to know how keys are being used by the open screen, and where
 * to place its text-input caret (for input methods) while a text field is edited.
 */
package neutron.spi.port;

public interface TextEditor {
    Mode editorMode();

    /** The caret in screen pixels, or null when no text field shows one. */
    Caret caret();

    enum Mode { NONE, TEXT, BIND_CAPTURE, HUD_LAYOUT }

    /** Top-left corner and height of the caret. */
    final class Caret {
        public final float x, y, height;

        public Caret(float x, float y, float height) {
            this.x = x;
            this.y = y;
            this.height = height;
        }
    }
}
