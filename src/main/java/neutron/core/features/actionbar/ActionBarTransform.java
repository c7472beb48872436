/*
 * Turns the lock flag and the stored scale and offset into the pair that is actually painted, so
 * the module and the portable feature share one rule.
 */
package neutron.core.features.actionbar;

/**
 * Resolves the scale and vertical offset the action bar is painted with.
 * "Lock to Vanilla Position" means exactly the vanilla presentation, unit
 * scale and unshifted baseline, no matter what the stored values hold, so
 * toggling it off restores the configured scale and offset. Pure values,
 * no game access.
 */
public final class ActionBarTransform {

    public final float scale;
    public final float offsetPixels;

    private ActionBarTransform(float scale, float offsetPixels) {
        this.scale = scale;
        this.offsetPixels = offsetPixels;
    }

    /**
     * The transform the action bar (module or portable feature) paints
     * with: vanilla presentation when locked to the vanilla position,
     * the configured values otherwise.
     */
    public static ActionBarTransform resolve(boolean locked, float scale, float offsetPixels) {
        // Locked ignores the arguments, so the stored values survive untouched; locked with scale
        // 2 and offset 30 still yields 1 and 0.
        return locked ? new ActionBarTransform(1f, 0f)
                : new ActionBarTransform(scale, offsetPixels);
    }
}
