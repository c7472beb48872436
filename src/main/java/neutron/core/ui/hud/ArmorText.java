/*
 * Builds the HUD text for four armour slots: a durability string and one formatted row per slot,
 * falling back to the value alone when a default-template row is too wide.
 */
package neutron.core.ui.hud;

import java.util.function.ToDoubleFunction;

/** Labels and rows for the four armour slots on the HUD. */
public final class ArmorText {
    /**
     * Indexed by slot 0 to 3; row throws ArrayIndexOutOfBoundsException for any other slot.
     */
    private static final String[] SLOTS = {"Helmet", "Chest", "Legs", "Boots"};

    /** The number of worn pieces. */
    public static final int SLOT_COUNT = SLOTS.length;

    private ArmorText() {
    }

    /** {@code remaining/maximum}, or the word {@code unbreakable} for an item that cannot wear. */
    public static String durability(int remaining, int maximum) {
        // For example, 120 of 363 gives "120/363"; a maximum of zero or less gives the word.
        return maximum <= 0 ? "unbreakable" : remaining + "/" + maximum;
    }

    /**
     * One armour row for the slot at the given index, honouring the text
     * options and the row's pixel width.
     */
    public static <T> T row(HudText.RowFormat<T> format, int slot, String item, String durability,
            boolean showName, boolean showValue, float maximumWidth,
            ToDoubleFunction<T> measureText) {
        String label = showName ? SLOTS[slot] : "";
        String value = showValue ? durability : "";
        // The space appears only when the formatted label and the value are both non-empty, so a
        // hidden part leaves no stray space.
        String separator = format.label(label).isEmpty() || value.isEmpty() ? "" : " ";
        T row = format.row(label, value,
                "slot", SLOTS[slot], "item", item, "durability", durability, "gap", separator);

        // A default-template row wider than the limit falls back to the value alone.
        if (!value.isEmpty() && format.usesDefaultTemplate() && measureText.applyAsDouble(row) > maximumWidth) {
            return format.valueOnly(value);
        }
        return row;
    }
}
