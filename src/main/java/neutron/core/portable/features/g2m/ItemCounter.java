/*
 * Item Counter: counts the player's inventory through the port each frame and shows one row per
 * chosen item with its total, each on its own plate: the held item first when Held Item is on,
 * then every name in the comma-separated Items setting. Names match case-insensitively, and
 * damaged stacks count only with Count Damaged.
 */
package neutron.core.portable.features.g2m;

import java.util.ArrayList;
import java.util.List;

import neutron.core.ui.hud.HudLayout;
import neutron.spi.VersionAdapter;
import neutron.spi.port.G2mInventory;

/** Portable HUD with inventory totals of chosen items. */
final class ItemCounter extends HudFeature<G2mInventory> {

    ItemCounter(VersionAdapter adapter) {
        super("Item Counter", adapter, G2mInventory.class, HudLayout.Anchor.RIGHT, -24, 60, 96, 55, Plate.ITEM,
                "{value} {label}");
        define("Items", "Arrow, Golden Apple, Ender Pearl");
        define("Held Item", true);
        define("Count Damaged", true);
    }

    @Override boolean separatePlates() { return true; }

    @Override void collect() {
        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        String[] held = new String[1];
        port.visit((slot, count, inHand, damaged) -> {
            String name = port.name(slot);
            if (name == null) return;
            if (inHand) held[0] = name;
            if (damaged && !flag("Count Damaged")) return;
            names.add(name);
            counts.add(count);
        });
        List<String> chosen = new ArrayList<>();
        if (held[0] != null && flag("Held Item")) chosen.add(held[0]);
        for (String item : string("Items").split(",")) {
            String name = item.trim();
            if (!name.isEmpty() && chosen.stream().noneMatch(name::equalsIgnoreCase)) chosen.add(name);
        }
        for (String item : chosen) {
            int total = 0;
            for (int i = 0; i < names.size(); i++) if (names.get(i).equalsIgnoreCase(item)) total += counts.get(i);
            row(item, Integer.toString(total), color("Color"));
        }
    }
}
