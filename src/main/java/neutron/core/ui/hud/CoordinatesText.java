/*
 * Builds position, facing and biome rows from one set of named fields. It chooses between a fixed
 * axis template, value-only rows and labelled rows by how the format's default template renders
 * labels.
 */
package neutron.core.ui.hud;

import java.util.function.IntFunction;

/** Positional readout rows assembled from direction, yaw, and biome values. */
public final class CoordinatesText {
    private static final String AXES = "X {x}  Y {y}  Z {z}";

    private CoordinatesText() {
    }

    public static <T> T[] rows(double x, double y, double z, float yaw, String biome, boolean direction,
            boolean biomeLine, double decimals, HudText.RowFormat<T> format, IntFunction<T[]> create) {
        // The decimals setting arrives as a double and is rounded to a whole number of places.
        int places = (int) Math.round(decimals);
        String sx = Numbers.fixed(x, places);
        String sy = Numbers.fixed(y, places);
        String sz = Numbers.fixed(z, places);
        String cardinal = Direction.cardinal(yaw);
        String degrees = Integer.toString(Math.round(Direction.normalize(yaw)));
        String safeBiome = biome == null ? "" : biome;
        String[] fields = {"x", sx, "y", sy, "z", sz,
                "direction", cardinal, "yaw", degrees, "biome", safeBiome};
        boolean showBiome = biomeLine && biome != null;
        // One row for position, plus one each for facing and biome when shown; the biome row
        // always takes the last slot.
        T[] result = create.apply(1 + (direction ? 1 : 0) + (showBiome ? 1 : 0));
        String position = sx + "  " + sy + "  " + sz;
        // The classic layout applies when the default template renders an empty label as empty;
        // the axis template is used only if a non-empty label also renders non-empty.
        boolean classicTemplate = format.usesDefaultTemplate() && format.label("").isEmpty();
        result[0] = classicTemplate && !format.label("X").isEmpty()
                ? format.literal(AXES, position, fields) : format.row("Position", position, fields);
        if (direction) {
            // Yaw 350 gives cardinal S and degrees 350, so this reads "S (350)".
            String facing = cardinal + " (" + degrees + ")";
            // The default template with empty labels shows the value alone.
            result[1] = classicTemplate ? format.valueOnly(facing) : format.row("Facing", facing, fields);
        }
        if (showBiome) {
            result[result.length - 1] = classicTemplate ? format.valueOnly(biome)
                    : format.row("Biome", biome, fields);
        }
        return result;
    }
}
