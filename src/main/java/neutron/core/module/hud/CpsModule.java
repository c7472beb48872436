/*
 * Tracks left and right mouse presses in two ClickWindow instances and draws their counts as one
 * or two HUD rows. Presses come from onMouseButton events or, once a press-count function is
 * installed, from the difference between cumulative per-button counts and the values last sampled.
 * updateClicks does that catch-up and expires entries on every tick and every draw. snapshotCounts
 * runs when the function is installed and on enable, so earlier presses are not replayed as a
 * burst. Drawing either joins the rows side by side, dropping labels if they don't fit, or shrinks
 * the font so the widest stacked row fits the box.
 */
package neutron.core.module.hud;

import java.util.function.IntToLongFunction;
import java.util.function.LongSupplier;

import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.StringSetting;
import neutron.core.ui.hud.ClickWindow;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

/** HUD element showing left and right mouse clicks per second. */
public final class CpsModule extends HudElement {

    /**
     * The row template defaults to "{label} {value}", and only that default lets the draw code
     * drop labels or shrink the font.
     */
    private final HudFormat display =
            new HudFormat(this, style, "",
                    "{label} {value}",
                    """
                            Each button: {label} Left or Right Label, {value} clicks per second, {button} Left or Right""");
    private final StringSetting leftLabel = register(new StringSetting("Left Label", "Left", 48));
    private final StringSetting rightLabel = register(new StringSetting("Right Label", "Right", 48));
    private final BoolSetting showLeft = register(new BoolSetting("Left", true));
    private final BoolSetting showRight = register(new BoolSetting("Right", true));
    private final ModeSetting layout = register(
            new ModeSetting("Layout", new String[] {"Stacked", "Side by side"}, "Stacked"));
    /**
     * Both windows get their times from clock, so press and expire always use the same time base.
     */
    private final ClickWindow leftClicks = new ClickWindow();
    private final ClickWindow rightClicks = new ClickWindow();
    private final LongSupplier clock;
    /**
     * Optional cumulative press counter keyed by button index, 0 for left and 1 for right; while
     * it is null, presses come only from onMouseButton.
     */
    private IntToLongFunction pressCounts;
    /**
     * Last cumulative counts already turned into presses; updateClicks raises them by one for each
     * press it records.
     */
    private long sampledLeft;
    private long sampledRight;

    public CpsModule(GameAccess game) {
        this(game, System::currentTimeMillis);
    }

    /**
     * Takes the clock from the caller, while the public constructor passes wall-clock
     * milliseconds.
     */
    CpsModule(GameAccess game, LongSupplier clock) {
        super(
                game,
                "CPS",
                """
                Clicks per second of the mouse buttons.""",
                Category.HUD,
                4,
                62,
                HudLayout.Anchor.LEFT,
                24,
                80,
                -1);
        this.clock = clock;
    }

    @Override
    public void onTick() {
        updateClicks();
    }

    @Override
    protected void drawHud(Renderer r, int width, int height, float partialTicks) {
        // Updating here as well as in onTick makes the shown counts use the clock at draw time
        // rather than at the last tick.
        updateClicks();
        boolean left = showLeft.isOn();
        boolean right = showRight.isOn();
        if (!left && !right) {
            return;
        }

        // The array has one slot per visible row, so with only Right enabled its row goes into
        // slot 0.
        int lines = (left && right) ? 2 : 1;
        HudFormat.Line[] text = new HudFormat.Line[lines];
        if (left) {
            text[0] = display.row(
                    leftLabel.get(),
                    Integer.toString(leftClicks.count()),
                    "button",
                    "Left");
        }
        if (right) {
            text[left ? 1 : 0] = display.row(
                    rightLabel.get(),
                    Integer.toString(rightClicks.count()),
                    "button",
                    "Right");
        }
        HudFont font = style.font(r, r.value);
        // Usable width is the box width minus padding and border inset on both sides.
        float available = boxWidth.getFloat() - 2.0f * (style.padX() + style.borderInset());
        boolean sideBySide = left && right && "Side by side".equals(layout.get());
        if (sideBySide) {
            // Example: rows 40 and 45 wide with a 6-wide two-space gap need 91, which is more than
            // 80 available, so both rows become bare values; custom templates are never shortened.
            if (display.usesDefaultTemplate()
                    && text[0].width(font) + font.width("  ") + text[1].width(font) > available) {
                text[0] = display.valueOnly(Integer.toString(leftClicks.count()));
                text[1] = display.valueOnly(Integer.toString(rightClicks.count()));
            }
            // beside merges the two rows into a single line, measured with the font and bounded by
            // the available width.
            text = new HudFormat.Line[] {text[0].beside(text[1], font::width, available)};
        } else if (available > 0.0f && display.usesDefaultTemplate()) {
            float widest = 0.0f;
            for (HudFormat.Line row : text) {
                widest = Math.max(widest, row.width(font));
            }
            if (widest > available) {
                // Example: the widest row is 100 and 80 is available, so the scale is 0.7992,
                // leaving the row just under the limit.
                font = font.scaled(0.999f * available / widest);
            }
        }
        drawValues(r, width, height, font, display, color(), text);
    }

    /** Records a left or right press while no screen is open. */
    @Override
    public void onMouseButton(int button, boolean pressed) {
        // Button 0 counts as left and 1 as right; releases and other buttons are ignored.
        if (pressed && (button == 0 || button == 1) && !game.isScreenOpen()) {
            (button == 0 ? leftClicks : rightClicks).press(clock.getAsLong());
        }
    }

    public void setPressCountFallback(IntToLongFunction pressCounts) {
        this.pressCounts = pressCounts;
        // Taking a baseline at once means presses counted before installation are never recorded.
        snapshotCounts();
    }

    @Override
    protected void onEnable() {
        // Re-baselining on enable skips presses made while the module was disabled.
        snapshotCounts();
    }

    private void snapshotCounts() {
        if (pressCounts != null) {
            sampledLeft = pressCounts.applyAsLong(0);
            sampledRight = pressCounts.applyAsLong(1);
        }
    }

    private void updateClicks() {
        long now = clock.getAsLong();
        if (pressCounts != null) {
            long left = pressCounts.applyAsLong(0);
            long right = pressCounts.applyAsLong(1);
            // Every missed press gets the same time now; for example, a sampled 10 and a reading
            // of 13 record three presses at now.
            while (sampledLeft < left) {
                leftClicks.press(now);
                sampledLeft++;
            }
            while (sampledRight < right) {
                rightClicks.press(now);
                sampledRight++;
            }
        }
        leftClicks.expire(now);
        rightClicks.expire(now);
    }
}
