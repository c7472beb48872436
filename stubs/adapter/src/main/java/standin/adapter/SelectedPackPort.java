/*
 * Stand-in version adapter, not a real one: SelectedPackAccess over the stand-in game's resource
 * packs. The top pack is the server's pack unless it is ignored, else the selected pack applied
 * last; its icon is a blank placeholder square.
 */
package standin.adapter;

import java.util.Comparator;

import neutron.spi.Canvas;
import neutron.spi.port.SelectedPackAccess;

final class SelectedPackPort extends Port implements SelectedPackAccess {
    SelectedPackPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Pack topPack(boolean ignoreServer) {
        standin.game.Pack top = mc.packs.stream().filter(pack -> pack.server && !ignoreServer).findFirst()
                .orElseGet(() -> mc.packs.stream().filter(pack -> pack.selected)
                        .max(Comparator.comparingLong(pack -> pack.selectedAt)).orElse(null));
        return top == null ? null : new Pack() {
            @Override public String name() { return top.id; }
            @Override public String description() { return top.description; }
            @Override public boolean hasIcon() { return true; }
            @Override public void drawIcon(Canvas g, float x, float y, float size) { g.rect(x, y, size, size, 0xFF8B8B8B); }
        };
    }
}
