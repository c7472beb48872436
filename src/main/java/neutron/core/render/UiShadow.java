/*
 * Carries a soft drop shadow as UiCanvas hands it to the backend's analytic shadow: the caster's
 * rectangle, the blur radius and the peak opacity (0..1) of its black.
 */
package neutron.core.render;

// An analytic shadow command in GUI units.
public final class UiShadow {
    public final float x;
    public final float y;
    public final float width;
    public final float height;
    public final float blur;
    public final float alpha;

    public UiShadow(float x, float y, float width, float height, float blur, float alpha) {
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.blur = blur; this.alpha = alpha;
    }
}
