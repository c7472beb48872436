/*
 * Pops up a row for each item the player gains or loses, such as "+3 Cobblestone" or "-1 Bread".
 * Each tick the owned stacks are totalled per item, by id or, on Skyblock where custom items share
 * ids, by name, and compared with the last tick. A change of world or inventory, or a first look,
 * only takes a new baseline. A new change of an item that already has a row of the same sign is
 * added to that row and restarts its time. Rows stay for Duration, fade out over their last
 * FADE_NANOS, and beyond Max Rows the oldest row goes first.
 */
package neutron.core.portable.features.g2m2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.features.hypixelmod.HypixelText;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.VersionAdapter;
import neutron.spi.port.TrackedInventory;
import neutron.spi.state.ItemState;

/** Popups for items gained and lost. */
final class ItemTracker extends Panel {
    private static final long FADE_NANOS = 500_000_000L;
    private TrackedInventory inventory;
    private Object world, identity;
    /** Item key to total count at the last tick, or null before a baseline is taken. */
    private Map<String, Integer> totals;
    private final Map<String, String> names = new HashMap<>();
    private final List<Popup> popups = new ArrayList<>();

    ItemTracker(VersionAdapter adapter) {
        super(adapter, "Item Tracker", "{value} {label}", HudLayout.Anchor.LEFT, 10, 0, 1, 50,
                TrackedInventory.class);
        define("Duration (s)", 3);
        define("Max Rows", 6);
    }

    @Override
    public void enable() {
        inventory = port(TrackedInventory.class);
        totals = null;
    }

    @Override
    public void tick() {
        long now = System.nanoTime();
        long lifetime = (long) (number("Duration (s)", 1.0, 10.0, 0.5) * 1e9);
        popups.removeIf(popup -> now - popup.changed >= lifetime);
        Object currentWorld = inventory.world();
        Object currentIdentity = inventory.inventoryIdentity();
        if (currentWorld == null) {
            totals = null;
            popups.clear();
            return;
        }
        Map<String, Integer> current = totals(inventory.ownedStacks(), inventory.skyblock());
        if (totals == null || currentWorld != world || currentIdentity != identity) {
            world = currentWorld;
            identity = currentIdentity;
            totals = current;
            return;
        }
        Set<String> keys = new HashSet<>(totals.keySet());
        keys.addAll(current.keySet());
        for (String key : keys) {
            int change = current.getOrDefault(key, 0) - totals.getOrDefault(key, 0);
            if (change != 0) show(key, change, now);
        }
        totals = current;
        int limit = (int) number("Max Rows", 1.0, 12.0, 1.0);
        while (popups.size() > limit) popups.remove(0);
    }

    private Map<String, Integer> totals(List<ItemState> stacks, boolean skyblock) {
        Map<String, Integer> counts = new HashMap<>();
        if (stacks == null) return counts;
        for (ItemState stack : stacks) {
            if (stack == null || stack.count <= 0) continue;
            String name = stack.name == null ? stack.id : HypixelText.clean(stack.name);
            String key = skyblock ? name : stack.id;
            if (key == null) continue;
            names.put(key, name);
            counts.merge(key, stack.count, Integer::sum);
        }
        return counts;
    }

    private void show(String key, int change, long now) {
        for (Popup popup : popups) {
            if (popup.key.equals(key) && popup.count > 0 == change > 0) {
                popup.count += change;
                popup.changed = now;
                return;
            }
        }
        popups.add(new Popup(key, names.getOrDefault(key, key), change, now));
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        if (popups.isEmpty()) return;
        long now = System.nanoTime();
        long lifetime = (long) (number("Duration (s)", 1.0, 10.0, 0.5) * 1e9);
        List<HudFormat.Line> rows = new ArrayList<>(popups.size());
        List<Float> opacities = new ArrayList<>(popups.size());
        for (Popup popup : popups) {
            rows.add(format.row(popup.name, (popup.count > 0 ? "+" : "") + popup.count));
            // Example: with 0.2 s left of a row's time it is drawn at 0.4 opacity.
            opacities.add(Math.max(0f, Math.min(1f,
                    (float) (lifetime - (now - popup.changed)) / FADE_NANOS)));
        }
        lines(canvas, frame, rows, opacities);
    }

    @Override
    public void disable() {
        totals = null;
        popups.clear();
        names.clear();
    }

    private static final class Popup {
        final String key, name;
        int count;
        long changed;

        Popup(String key, String name, int count, long changed) {
            this.key = key;
            this.name = name;
            this.count = count;
            this.changed = changed;
        }
    }
}
