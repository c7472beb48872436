/*
 * Offers the same blend through a port interface. configure normalises the two settings, and apply
 * binds a face selector under OWNER, or unbinds it when both effects are off. The selector
 * captures mode and snow flag at bind time, so a change while enabled rebinds, while before enable
 * it is only stored. For each eligible face it returns a replacement texture, or null to leave the
 * face alone.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.betterterrain.TerrainBlend;
import neutron.spi.port.TerrainQuadAccess;

final class PortableBetterTerrain extends RenderFeature {
    private static final String OWNER = "Better Grass and Snow";
    private static final String GRASS = "minecraft:grass_block";
    private static final TerrainQuadAccess.Replacement TOP =
            new TerrainQuadAccess.Replacement("minecraft:block/grass_block_top", 0);
    private static final TerrainQuadAccess.Replacement SNOW =
            new TerrainQuadAccess.Replacement("minecraft:block/snow", 0);
    private final TerrainQuadAccess port;
    private String grass = "Fancy";
    private boolean snow = true;
    private boolean enabled;

    PortableBetterTerrain(TerrainQuadAccess port) {
        super(OWNER, new Class<?>[] {TerrainQuadAccess.class});
        this.port = port;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        // computeIfAbsent also writes the "Fancy" default into the caller's map; any value other
        // than "Fast" or "Off" reads as "Fancy".
        Object mode = settings.computeIfAbsent("Better Grass", unused -> "Fancy");
        String next = "Fast".equals(mode) ? "Fast" : "Off".equals(mode) ? "Off" : "Fancy";
        boolean showSnow = flag(settings, "Better Snow", true);
        // Unchanged settings skip the rebind.
        if (grass.equals(next) && snow == showSnow) {
            return;
        }
        grass = next;
        snow = showSnow;
        if (enabled) apply();
    }

    @Override
    public void enable() {
        enabled = true;
        apply();
    }

    @Override
    public void tick() {
        port.atlasGeneration();
    }

    @Override
    public void disable() {
        enabled = false;
        port.bind(OWNER, null);
    }

    private void apply() {
        String mode = grass;
        boolean betterSnow = snow;
        port.bind(OWNER, "Off".equals(mode) && !betterSnow ? null : face -> select(face, mode, betterSnow));
    }

    private static TerrainQuadAccess.Replacement select(
            TerrainQuadAccess.Face face, String mode, boolean betterSnow) {
        int side = face.side();
        // Only sides 2 to 5 qualify, the ones the offsets below step from.
        if (side < 2 || side > 5) return null;
        String texture = face.texture();
        boolean snowy = "minecraft:block/grass_block_snow".equals(texture);
        // Only the snowy side texture or the grass side overlay qualify, and the face's own block
        // must be grass.
        if (!snowy && !"minecraft:block/grass_block_side_overlay".equals(texture)) return null;
        TerrainBlend.Decision decision = TerrainBlend.decide(mode, snowy, betterSnow);
        if (decision == TerrainBlend.Decision.SKIP
                || !GRASS.equals(face.block(0, 0, 0))) {
            return null;
        }
        if (decision == TerrainBlend.Decision.REPLACE) return TOP;
        // Block beside this face; grass sides look one block lower for grass to blend into.
        int x = side == 4 ? -1 : side == 5 ? 1 : 0;
        // For example side 4 checks x -1, z 0, and side 3 checks x 0, z 1.
        int z = side == 2 ? -1 : side == 3 ? 1 : 0;
        String neighbor = face.block(x, snowy ? 0 : -1, z);
        if (snowy) {
            return "minecraft:snow".equals(neighbor)
                    || "minecraft:snow_block".equals(neighbor) ? SNOW : null;
        }
        return GRASS.equals(neighbor) ? TOP : null;
    }
}
