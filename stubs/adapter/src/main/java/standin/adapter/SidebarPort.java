/*
 * Stand-in version adapter, not a real one: SidebarAccess over the stand-in world's sidebar. A row
 * whose last word is a whole number has that number as its points; a row whose name starts with
 * '#' is hidden, as the game hides such score holders. While a replacement is installed the game
 * skips its own sidebar whenever the replacement accepts the current one; each start and end of
 * a replacement prints one line.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import neutron.spi.port.SidebarAccess;
import standin.game.Hooks;

final class SidebarPort extends Port implements SidebarAccess, Hooks {
    private Predicate<Snapshot> replacement;
    private boolean replacing;

    SidebarPort(StandInAdapter adapter) {
        super(adapter);
    }

    private record Row(String name, String points) implements SidebarAccess.Row {
        @Override public boolean hidden() { return name.startsWith("#"); }
    }

    private record Sidebar(String title, List<Row> rows) implements Snapshot {
    }

    @Override
    public Snapshot current() {
        if (mc.level == null || mc.level.sidebarTitle.isEmpty() && mc.level.sidebar.isEmpty()) return null;
        List<Row> rows = new ArrayList<>();
        for (String line : mc.level.sidebar) {
            String shown = mc.shown(line);
            int space = shown.lastIndexOf(' ');
            boolean points = space > 0 && shown.substring(space + 1).matches("-?\\d+");
            rows.add(points ? new Row(shown.substring(0, space), shown.substring(space + 1)) : new Row(shown, null));
        }
        return new Sidebar(mc.shown(mc.level.sidebarTitle), rows);
    }

    @Override
    public void replacement(Predicate<Snapshot> replacement) {
        listen(replacement != null);
        if (replacement == null) hideSidebar(false);
        this.replacement = replacement;
    }

    @Override
    public boolean hideSidebar() {
        return hideSidebar(replacement != null && replacement.test(current()));
    }

    private boolean hideSidebar(boolean hide) {
        if (hide != replacing) say(hide ? "replaces the sidebar \"" + mc.level.sidebarTitle + "\"" : "vanilla sidebar back");
        replacing = hide;
        return hide;
    }
}
