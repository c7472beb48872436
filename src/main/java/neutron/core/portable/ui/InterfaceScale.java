/*
 * Holds the GUI scale percentage, reads it from and writes it to a ui config map, and turns it
 * into a multiplier. Editor dialogs also clamp that multiplier to the screen.
 */
package neutron.core.portable.ui;

import java.util.Map;

import neutron.core.module.settings.NumberSetting;

/**
 * The interface scale factor: GUI size as a percentage slider
 * (75-175%). Capped per-dialog by {@link #editor} so a dialog never overflows
 * the screen.
 */
public final class InterfaceScale {
    public static final String LABEL = "Interface Scale";
    public static final String KEY = "interfaceScale";

    public final NumberSetting percent = new NumberSetting(LABEL, 75, 175, 5, 100);

    /** Apply the setting from {@code ui} config (absent key => default). */
    public void load(Map<?, ?> gui) {
        // Resetting first means a missing, non-numeric or non-finite value yields the default
        // instead of keeping the previous value.
        percent.set(percent.defaultValue());
        if (gui.get(KEY) instanceof Number number && Double.isFinite(number.doubleValue())) {
            percent.fromJson(gui.get(KEY));
        }
    }

    /** Save {@link #KEY} into an open {@code ui} block (omitted while absent and at default). */
    public void save(Map<String, Object> gui) {
        // A key that is already present is always rewritten, even at the default, so an explicit
        // entry stays in sync.
        if (gui.containsKey(KEY) || !percent.get().equals(percent.defaultValue())) {
            gui.put(KEY, percent.toJson());
        }
    }

    /** The scale factor (1.0 at the default setting). */
    public float factor() {
        // For example, 125 gives 1.25.
        return percent.getFloat() / 100f;
    }

    /**
     * Cap {@code factor} for an editor dialog so it fits the screen:
     * the factor never exceeds what fits the designed editor bounds,
     * though that cap itself never drops below 1.
     */
    public static float editor(float factor, int screenWidth, int screenHeight) {
        // For example, a 560x300 screen gives fit min(2, 1.5) = 1.5, so factor 1.75 becomes 1.5. A
        // 200x150 screen gives 0.71, which is raised to 1, so any factor above 1 becomes 1.
        float fit = Math.min(screenWidth / 280f, screenHeight / 200f);
        return Math.min(factor, Math.max(1f, fit));
    }
}
