/*
 * Routes every value through snap, at construction and in set, so the stored number lies on a step
 * grid anchored at min and within min..max; setFraction and fromJson both go through set.
 */
package neutron.core.module.settings;

/** A numeric setting with a fixed range and step. */
public class NumberSetting extends Setting<Double> {
    private final double min, max, step;

    public NumberSetting(String name, double min, double max, double step, double defaultValue) {
        super(name, snap(min, max, step, defaultValue));
        this.min = min;
        this.max = max;
        this.step = step;
    }

    private static double snap(double min, double max, double step, double value) {
        if (!Double.isFinite(min) || !Double.isFinite(max)
                || !Double.isFinite(step) || !Double.isFinite(value)) {
            throw new IllegalArgumentException("Number setting requires finite values");
        }
        // A zero or negative step is replaced by 1e-7 so the division below stays finite.
        double safeStep = Math.max(1e-7, step);
        // Rounds from min, not from zero: min 1, step 2, value 4 gives 1 + round(1.5) * 2 = 5; the
        // clamp below catches rounding past max.
        double snapped = min + Math.round((value - min) / safeStep) * safeStep;
        return Math.max(min, Math.min(max, snapped));
    }

    public double getMin()  { return min; }
    public double getMax()  { return max; }
    public double getStep() { return step; }

    public double getDouble() { return get(); }

    public float getFloat() { return get().floatValue(); }

    /** Current value as a 0..1 fraction of the range. */
    public float fraction() { return (float) ((get() - min) / (max - min)); }

    /** Sets the value from a 0..1 fraction, snapped to the step. */
    public void setFraction(float fraction) { set(min + fraction * (max - min)); }

    @Override public void set(Double value) {
        // Null or non-finite input is dropped without firing the listener, whereas the constructor
        // throws on it.
        if (value == null || !Double.isFinite(value)) return;
        super.set(snap(min, max, step, value));
    }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object value) {
        if (value instanceof Number) set(((Number) value).doubleValue());
    }
}
