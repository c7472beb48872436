/*
 * Draws a footer bar with editing help and a button that captures a key for the utility menu. The
 * binding is read and written through the supplied functions, with 0 meaning unbound. draw
 * rebuilds the button rectangle every frame, so contains and click only respond after a draw, and
 * close drops the rectangle again. While capturing() is true, the caller is expected to route key
 * presses to key.
 */
package neutron.core.portable.hudedit;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.portable.input.KeyTable;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

/** Footer help for direct manipulation and a captured utility-menu accelerator. */
public final class ShortcutBar {
    private final IntSupplier read;
    private final IntConsumer write;
    private PixelRect button;
    private boolean capturing;

    public ShortcutBar(IntSupplier read, IntConsumer write) {
        this.read = read;
        this.write = write;
    }

    public void draw(UiFrame ui, int accent, float mx, float my) {
        // Below 526 pixels the bar narrows to 250 and switches to the short help strings.
        boolean compact = ui.bounds.width < 526;
        float width = Math.min(ui.bounds.width, compact ? 250 : 510);
        float x = Math.round((ui.bounds.width - width) / 2);
        float y = ui.bounds.height - 44;
        // The button is at most 124 wide or half the bar, and sits 6 pixels in from the bar's
        // right edge.
        float buttonWidth = Math.min(124, width / 2);
        button = new PixelRect(x + width - buttonWidth - 6, y + 5, buttonWidth, 26);

        ui.canvas.rounded(x, y, width, 36, 8.0F, UiTheme.CLASSIC.window);
        ui.canvas.ring(x, y, width, 36, 8.0F, 1, UiTheme.CLASSIC.border);
        String movement =
                compact
                        ? "Drag to move"
                        : "Drag to move \u00b7 Arrow keys nudge \u00b7 Scroll to scale";
        String shortcuts =
                compact
                        ? "H: hidden \u00b7 Esc"
                        : "Shift or Alt bypasses snap \u00b7 H selects hidden \u00b7 Esc";
        UiFont font = UiFont.CAPTION;
        // Help text is ellipsized to the space left of the button, with margins.
        float helpWidth = button.x - x - 19;
        ui.text(font, ui.ellipsis(font, movement, helpWidth), x + 11, y + 3, -1);
        ui.text(
                font,
                ui.ellipsis(font, shortcuts, helpWidth),
                x + 11,
                y + 18,
                0xFFAAAAAA);

        // Capture highlighting takes precedence over hover.
        int fill =
                capturing
                        ? 0x24000000 | (accent & 0x00FFFFFF)
                        : contains(mx, my) ? 0xFF303030 : UiTheme.CLASSIC.tile;
        ui.canvas.rounded(
                button.x,
                button.y,
                button.width,
                button.height,
                5.0F,
                fill);
        ui.canvas.ring(
                button.x,
                button.y,
                button.width,
                button.height,
                5.0F,
                1,
                UiTheme.CLASSIC.border);
        int key = read.getAsInt();
        // Only codes 1..255 are shown by name; anything else is treated as unbound.
        String label =
                capturing
                        ? "Press a key"
                        : key > 0 && key < 256
                                ? "Key \u00b7 " + KeyTable.displayName(key)
                                : "Bind key";
        ui.centeredText(
                font,
                ui.ellipsis(font, label, buttonWidth - 10),
                button,
                capturing ? accent : -1);
    }

    public boolean contains(float x, float y) {
        return button != null && button.contains(x, y);
    }

    /** Left click starts capture; any other click on the button clears the binding. */
    public boolean click(float x, float y, int mouseButton) {
        // Every click resets capture, so clicking anywhere other than a left click on the button
        // cancels a pending capture.
        capturing = contains(x, y) && mouseButton == 0;
        if (capturing) return true;
        if (!contains(x, y)) return false;
        // A non-left click on the button clears the binding.
        write.accept(0);
        return true;
    }

    public boolean capturing() {
        return capturing;
    }

    /** Binds the pressed key; Escape (key 1) clears the binding instead. */
    public void key(int key, int menuKey, boolean repeat) {
        // Repeats, out-of-range codes and the menu's own key are ignored, which leaves capture
        // active.
        if (repeat || key <= 0 || key >= 256 || key == menuKey) return;
        capturing = false;
        write.accept(key == 1 ? 0 : key);
    }

    public void close() {
        capturing = false;
        button = null;
    }
}
