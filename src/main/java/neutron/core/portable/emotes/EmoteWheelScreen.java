/*
 * Draws a three-sector emote wheel in the click GUI and reports one choice to the consumer. draw
 * records the frame size that pointer later uses for hit testing, so clicks before the first draw
 * are ignored. Every ending path goes through finish or release, which drop the consumer, so it is
 * called at most once and later events do nothing.
 */
package neutron.core.portable.emotes;

import java.util.Objects;
import java.util.function.Consumer;

import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;

public final class EmoteWheelScreen implements SessionScreen {
    private static final EmoteSlot[] SLOTS = EmoteSlot.values();
    private static final String SECTOR = "neutron/emotes/sector.png";
    private Consumer<EmoteSlot> choose;
    private int width;
    private int height;

    public EmoteWheelScreen(Consumer<EmoteSlot> choose) {
        this.choose = Objects.requireNonNull(choose);
    }

    @Override
    public void draw(ScreenKind kind, Canvas canvas, Frame frame, float cursorX, float cursorY) {
        // A null consumer means the wheel has already ended.
        if (kind != ScreenKind.CLICK_GUI || choose == null) return;
        width = frame.pixelWidth();
        height = frame.pixelHeight();
        if (width <= 0 || height <= 0) return;

        UiFrame ui = new UiFrame(frame, canvas);
        float centreX = width * 0.5F;
        float centreY = height * 0.5F;
        float radius = EmoteSlot.radius(width, height);
        EmoteSlot hot = EmoteSlot.hit(cursorX, cursorY, width, height);

        for (int i = 0; i < SLOTS.length; i++) {
            float angle = i * 360F / SLOTS.length;
            // Sector i is rotated by i*120 degrees, matching the order EmoteSlot.hit uses.
            int colour = hot == SLOTS[i] ? 0xF51F6E8C : 0xE6121721;
            ui.transformed(centreX, centreY, 1, 1, angle, () -> canvas.image(SECTOR,
                    -radius, -radius, radius * 2, radius * 2, colour));
        }
        for (int i = 0; i < SLOTS.length; i++) {
            // The -90 degrees places the first label straight above centre, at 65% of the radius.
            double angle = Math.toRadians(i * 360.0 / SLOTS.length - 90);
            float labelX = centreX + (float) Math.cos(angle) * radius * 0.65F;
            float labelY = centreY + (float) Math.sin(angle) * radius * 0.65F;
            ui.centeredText(UiFont.SEMIBOLD, SLOTS[i].title,
                    new PixelRect(labelX - 60, labelY - 12, 120, 24), 0xFFFFFFFF);
        }
        // Clicks inside 0.29 of the radius already hit nothing, so this 0.27 disc labelled Cancel
        // lies in that dead zone.
        float hole = radius * 0.27F;
        canvas.rounded(centreX - hole, centreY - hole, hole * 2, hole * 2, hole, 0xCC111820);
        ui.centeredText(UiFont.CAPTION, "Cancel",
                new PixelRect(centreX - 45, centreY - 12, 90, 24), 0xFFE4EDF0);
        ui.centeredText(UiFont.CAPTION, "Click to play   ·   Esc to close",
                new PixelRect(centreX - 100, centreY + radius, 200, 24), 0xFFFFFFFF);
    }

    @Override
    public void pointer(ScreenKind kind, float x, float y, int button, boolean pressed) {
        if (kind != ScreenKind.CLICK_GUI || !pressed || width <= 0 || height <= 0) return;
        // A non-left button or a miss passes null to the consumer.
        finish(button == 0 ? EmoteSlot.hit(x, y, width, height) : null);
    }

    @Override
    public void key(ScreenKind kind, int binding, boolean pressed, boolean repeat) {
        if (kind == ScreenKind.CLICK_GUI && binding == 1 && pressed && !repeat) finish(null);
    }

    private void finish(EmoteSlot slot) {
        // Releasing before the callback means a click raised from inside the consumer finds no
        // owner.
        Consumer<EmoteSlot> owner = choose;
        release();
        if (owner != null) owner.accept(slot);
    }

    @Override
    public void closed(ScreenKind kind) {
        // Closing releases the consumer without calling it.
        if (kind == ScreenKind.CLICK_GUI) release();
    }

    @Override
    public void release() {
        choose = null;
    }
}
