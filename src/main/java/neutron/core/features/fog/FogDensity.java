/*
 * Turns the remove flags and density sliders into one fixed density per medium, zeroing any medium
 * whose remove flag is set. Callers build one from the current settings and look values up with
 * forMedium.
 */
package neutron.core.features.fog;

/** Platform-free fog-density policy. */
public final class FogDensity {
    /** Neutral fog mediums; platform fog types are matched to them by name. */
    public enum Medium {DISTANCE, DIMENSION, CLOUD, WATER, LAVA, BLINDNESS}
    private final float distance;
    private final float water;
    private final float lava;
    private final float cloud;
    private final float dimension;
    private final float blindness;

    public FogDensity(boolean removeDistance, boolean removeWater, boolean removeLava,
            boolean removeBlindness, float distance, float water, float lava,
            float cloud, float dimension) {
        this.distance = removeDistance ? 0 : distance;
        this.water = removeWater ? 0 : water;
        this.lava = removeLava ? 0 : lava;
        this.cloud = cloud;
        this.dimension = dimension;
        // Blindness has no slider, so it is either 0 or 1. Cloud and dimension have no remove flag
        // and always keep their slider value.
        this.blindness = removeBlindness ? 0 : 1;
    }

    public float forMedium(Medium medium) {
        switch (medium) {
            case DISTANCE: return distance;
            case DIMENSION: return dimension;
            case CLOUD: return cloud;
            case WATER: return water;
            case LAVA: return lava;
            case BLINDNESS: return blindness;
            // Unreachable while every Medium constant has a case above; a constant added without a
            // case fails here instead of returning a wrong density.
            default: throw new AssertionError(medium);
        }
    }
}
