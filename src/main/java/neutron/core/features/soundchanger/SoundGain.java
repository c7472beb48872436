/*
 * Scales a volume by a multiplier, capping only boosts at a category limit.
 */
package neutron.core.features.soundchanger;

public final class SoundGain {
    private SoundGain() { }

    public static float apply(float vanillaVolume, float multiplier, CategoryCap categoryCap) {
        float adjusted = vanillaVolume * multiplier;
        // Example: 0.8 × 1.5 = 1.2, capped to a category value of 1.0.
        if (multiplier > 1.0F) {
            adjusted = Math.min(adjusted, categoryCap.get());
        }
        return adjusted;
    }

    @FunctionalInterface
    public interface CategoryCap {
        float get();
    }
}
