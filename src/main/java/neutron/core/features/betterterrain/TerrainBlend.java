/*
 * Maps the grass mode and snow flags to how a grass side is treated: snowy sides follow only the
 * snow flag, and other sides skip on "Off", replace on "Fast", else check a neighbour.
 */
package neutron.core.features.betterterrain;

public final class TerrainBlend {
    public enum Decision {
        SKIP,
        REPLACE,
        CHECK_NEIGHBOR
    }

    private TerrainBlend() {
    }

    public static Decision decide(String grass, boolean snow, boolean betterSnow) {
        if (snow) {
            return betterSnow ? Decision.CHECK_NEIGHBOR : Decision.SKIP;
        }
        if ("Off".equals(grass)) {
            return Decision.SKIP;
        }
        // Any other mode, including null, falls through to CHECK_NEIGHBOR.
        return "Fast".equals(grass) ? Decision.REPLACE : Decision.CHECK_NEIGHBOR;
    }
}
