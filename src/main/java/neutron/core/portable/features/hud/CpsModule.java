/*
 * Shows the same CPS rows as the event-driven element but finds clicks by polling each mouse
 * button's held state through InputBackend on every tick and draw, counting only the change from
 * up to down. Settings are read by name through flag, string and settings(). While a screen is
 * open, held state is still tracked but not counted. disable clears both windows and the held
 * flags. Times come from a monotonic millisecond clock derived from System.nanoTime.
 */
package neutron.core.portable.features.hud;

import java.util.function.LongSupplier;

import neutron.core.portable.ui.UiFont;
import neutron.core.ui.hud.ClickWindow;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;
import neutron.spi.InputBackend;

/** CPS element: left/right clicks per second in one box, stacked or side by side, each shown only when
 *  enabled. */
public final class CpsModule extends HudModule {
    private final HudFormat display = new HudFormat(this, "", "{label} {value}");
    private final ClickWindow leftClicks = new ClickWindow();
    private final ClickWindow rightClicks = new ClickWindow();
    /**
     * Held state from the previous sample, compared against the current one to find the rising
     * edge.
     */
    private boolean leftDown, rightDown;
    private final InputBackend input; private final LongSupplier millis;

    /**
     * Dividing nanoTime by one million gives monotonic milliseconds that ignore wall-clock
     * changes.
     */
    public CpsModule(GameAccess game, InputBackend input) { this(game, input, () -> System.nanoTime() / 1_000_000L); }
    CpsModule(GameAccess game, InputBackend input, LongSupplier millis) {
        super(game, "CPS", "Left", 24, 80, 4, 62); this.input = input; this.millis = millis; }

    @Override public void tick() { sample(); }

    @Override void draw(Canvas r, Frame frame) {
        // Sampling on draw too lets a press that starts and ends between two ticks be seen if a
        // frame falls inside it.
        sample();
        boolean left = flag("Left", true), right = flag("Right", true);
        if (!left && !right) return;
        int lines = left && right ? 2 : 1;
        HudFormat.Line[] text = new HudFormat.Line[lines];
        if (left)  text[0] = display.row(string("Left Label", "Left", 48), Integer.toString(leftClicks.count()), "button", "Left");
        // With only Right enabled, its row takes slot 0.
        if (right) text[left ? 1 : 0] = display.row(string("Right Label", "Right", 48), Integer.toString(rightClicks.count()), "button", "Right");
        HudFont font = font(r, UiFont.VALUE);
        float available = valueBoxWidth() - 2.0f * (padX() + borderInset());
        boolean sideBySide = left && right && "Side by side".equals(settings().get("Layout"));
        if (sideBySide) {
            // Labels are dropped only under the default template, when both rows plus a two-space
            // gap are wider than the space available.
            if (display.usesDefaultTemplate() && text[0].width(font) + font.width("  ") + text[1].width(font) > available) {
                text[0] = display.valueOnly(Integer.toString(leftClicks.count()));
                text[1] = display.valueOnly(Integer.toString(rightClicks.count()));
            }
            text = new HudFormat.Line[] { text[0].beside(text[1], font::width, available) };
        } else if (available > 0 && display.usesDefaultTemplate()) {
            float widest = 0;
            for (HudFormat.Line row : text) widest = Math.max(widest, row.width(font));
            // Example: the widest row is 90 and 72 is available, so the font scales by 0.7992 and
            // the row becomes about 71.9.
            if (widest > available) font = font.scaled(0.999f * available / widest);
        }
        drawValues(r, frame, font, display, color(), text); }

    /**
     * Clearing the held flags means a button still down at the next sample is counted as a new
     * press.
     */
    @Override public void disable() { leftClicks.clear(); rightClicks.clear(); leftDown = rightDown = false; }

    private void sample() {
        long now = millis.getAsLong();
        if (game.isScreenOpen()) {
            // While a screen is open, track held state without counting, so a press carried over is not counted.
            leftDown = input.down(-100);
            rightDown = input.down(-99);
        } else {
            // The returned held state replaces the flag, so the next sample compares against it.
            leftDown = sample(leftDown, 0, leftClicks, now);
            rightDown = sample(rightDown, 1, rightClicks, now);
        }
        leftClicks.expire(now);
        rightClicks.expire(now);
    }

    /** Records a press on the button's rising edge and returns whether it is held; mouse buttons are input codes from -100. */
    private boolean sample(boolean wasDown, int button, ClickWindow clicks, long now) {
        // Button 0 maps to input code -100 and button 1 to -99.
        boolean down = input.down(-100 + button);
        if (down && !wasDown) clicks.press(now);
        return down;
    }
}
