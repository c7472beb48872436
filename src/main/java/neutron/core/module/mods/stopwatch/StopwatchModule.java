/*
 * Ties a Stopwatch to two configurable keys and draws its reading on the HUD each frame. Key
 * presses change the stopwatch using one System.nanoTime sample. drawHud reads it with a fresh
 * sample, so the shown time advances between frames only while running. Disabling the module stops
 * and zeroes it.
 */
package neutron.core.module.mods.stopwatch;

import neutron.core.features.stopwatch.Stopwatch;
import neutron.core.game.GameAccess;
import neutron.core.module.Category;
import neutron.core.module.hud.HudElement;
import neutron.core.module.hud.HudFormat;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.render.Renderer;

public final class StopwatchModule extends HudElement {

    private final HudFormat display = new HudFormat(this, "", "{label}{value}");

    /**
     * These strings are both the mode choices offered in the Format setting and the values drawHud
     * compares to pick the hours layout.
     */
    private static final String CENTISECONDS = "mm:ss.SS";
    private static final String HOURS = "hh:mm:ss";

    private final KeybindSetting startStop = register(new KeybindSetting("Start/Stop Key", 37));
    private final KeybindSetting reset = register(new KeybindSetting("Reset Key", 36));
    private final ModeSetting format = register(new ModeSetting("Format",
            new String[] { CENTISECONDS, HOURS }, CENTISECONDS));
    private final BoolSetting hideWhenStopped = register(new BoolSetting("Hide When Stopped", false));
    private final ColorSetting runningColor = register(new ColorSetting("Running Color", 0x63DF9A));

    /**
     * Owned by this module; its state lives only here and is cleared on disable.
     */
    private final Stopwatch stopwatch = new Stopwatch();

    public StopwatchModule(GameAccess game) {
        super(game, "Stopwatch", "Times an interval on the HUD. Color applies while stopped.",
                Category.HUD, 4.0F, 20.0F, HudLayout.Anchor.TOP_LEFT, 24.0F, 125.0F, -1);
    }

    @Override
    public void onKeyPressed(int keyCode) {
        // Keys other than the two bindings, and presses outside a world or while a screen is open,
        // leave the stopwatch untouched.
        if ((keyCode != reset.get() && keyCode != startStop.get()) || !game.isInWorld() || game.isScreenOpen()) {
            return;
        }
        long now = System.nanoTime();
        // Reset is tested first, so if both bindings share a key, that key only resets and never
        // toggles.
        if (keyCode == reset.get()) {
            stopwatch.reset(now);
        } else {
            stopwatch.toggle(now);
        }
    }

    @Override
    protected void onDisable() {
        // Leaves the watch stopped at zero, so after re-enabling it shows zero and waits for the
        // start key.
        stopwatch.clear();
    }

    @Override
    protected void drawHud(Renderer r, int sw, int sh, float pt) {
        boolean running = stopwatch.isRunning();
        // Draws nothing while stopped when hiding is on; a running watch always draws.
        if (!running && hideWhenStopped.isOn()) {
            return;
        }
        String time = Stopwatch.format(stopwatch.elapsedNanos(System.nanoTime()), HOURS.equals(format.get()));
        // The running color replaces the element's own color only while running.
        drawValues(r, sw, sh, r.value, display, running ? runningColor.get() : color(),
                new HudFormat.Line[] { display.line(time) });
    }
}
