/*
 * Gives the same stopwatch HUD behavior as the other StopwatchModule on the Panel API, where key
 * events carry press and repeat state. Presses drive the shared Stopwatch, draw reads it with the
 * current nanoTime, and disable clears it.
 */
package neutron.core.portable.features.s2z;

import neutron.core.features.stopwatch.Stopwatch;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;

/** A timer on the HUD. */
final class StopwatchModule extends Panel {

    private static final String CENTISECONDS = "mm:ss.SS";
    private static final String HOURS = "hh:mm:ss";

    private final KeybindSetting startStop = register(new KeybindSetting("Start/Stop Key", 37));
    private final KeybindSetting reset = register(new KeybindSetting("Reset Key", 36));
    private final ModeSetting format = register(new ModeSetting("Format",
            new String[]{CENTISECONDS, HOURS}, CENTISECONDS));
    private final BoolSetting hideWhenStopped = register(new BoolSetting("Hide When Stopped", false));
    private final ColorSetting runningColor = register(new ColorSetting("Running Color", 0x63DF9A));

    private final Stopwatch stopwatch = new Stopwatch();
    private final HudFormat display = new HudFormat(this, "{label}{value}", null);

    StopwatchModule(VersionAdapter adapter) { super(adapter, "Stopwatch", HudLayout.Anchor.TOP_LEFT, 24, 125, 4, 20, 0xFFFFFFFF, Panel.Style.STANDARD, new Class[0]); }

    public void key(int code, boolean down, boolean repeat) {
        // Only fresh presses count: releases, auto-repeats and non-positive codes return early, so
        // holding the key toggles once.
        if (!down || repeat || code <= 0) {
            return;
        }
        // Only bound keys count, and only in a world with no screen open.
        if ((code != reset.get() && code != startStop.get()) || !game.isInWorld() || game.isScreenOpen()) {
            return;
        }
        long now = System.nanoTime();
        // Reset wins over toggle when both bindings are the same key.
        if (code == reset.get()) {
            stopwatch.reset(now);
        } else {
            stopwatch.toggle(now);
        }
    }

    @Override
    public void disable() {
        // Stops and zeroes the watch, so the next enable starts from zero.
        stopwatch.clear();
    }

    @Override
    void draw(Canvas r, Frame f) {
        boolean running = stopwatch.isRunning();
        // Hidden only while stopped and hiding is on; a running watch always draws.
        if (!running && hideWhenStopped.isOn()) {
            return;
        }
        // HOURS selects hh:mm:ss; any other mode value yields mm:ss.SS.
        String time = Stopwatch.format(stopwatch.elapsedNanos(System.nanoTime()), HOURS.equals(format.get()));
        // The running color applies only while running; otherwise the panel's color() is used.
        drawValues(r, f, display, running ? runningColor.get() : color(), new HudFormat.Line[]{display.line(time)});
    }
}
