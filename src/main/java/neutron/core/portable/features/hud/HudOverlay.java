/*
 * The "HUD" module. Its settings row owns the interface Accent, which the session reads and
 * applies to every HUD module, this one included. On screen it shows a plate headed by the release
 * in the accent colour, followed by the names of the active modules, grouped by category in the
 * order the session reports them. The active map is asked for on every draw, so the list follows
 * modules as they are switched.
 */
package neutron.core.portable.features.hud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameAccess;

/** Release heading and the list of active modules. */
public final class HudOverlay extends HudModule {
    private static final String[] NO_FIELDS = new String[0];
    private final HudFormat display = new HudFormat(this, "Neutron", "{label} {value}");
    private final String release;
    /** Active module names mapped to their categories, in session order. */
    private final Supplier<Map<String, String>> active;

    public HudOverlay(GameAccess game, String release, Supplier<Map<String, String>> active) {
        super(game, "HUD", "Top Right", -10, 10);
        this.release = release;
        this.active = active;
    }

    @Override void draw(Canvas canvas, Frame frame) {
        // Categories keep the order in which they first appear; modules keep theirs within one.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        active.get().forEach((name, category) -> {
            if (!"HUD".equals(name)) groups.computeIfAbsent(String.valueOf(category), ignored -> new ArrayList<>()).add(name);
        });
        List<HudFormat.Line> rows = new ArrayList<>();
        rows.add(display.line(release));
        for (List<String> names : groups.values()) {
            for (String name : names) rows.add(display.literal("{value}", name, NO_FIELDS));
        }
        int[] colors = new int[rows.size()];
        Arrays.fill(colors, color());
        colors[0] = accent();
        drawValues(canvas, frame, UiFont.CAPTION, display, colors, rows.toArray(new HudFormat.Line[0]));
    }
}
