/*
 * Builds the HUD text for one installed package. The package renders its value from position and
 * frame rate. The user's settings, looked up by name through the given function, choose the label,
 * the format and the layout flags passed to HudText.format.
 */
package neutron.core.packages;

import java.util.List;

import neutron.core.ui.hud.HudLayout;
import neutron.core.ui.hud.HudText;

/** HUD line of one installed package, styled by its settings. */
public final class PackageHudFeature {
    public static final String DESCRIPTION = "Installed HUD package";
    public static final String CATEGORY = "Hud";
    public static final HudLayout.Anchor ANCHOR = HudLayout.Anchor.TOP_LEFT;
    public static final int OFFSET_X = 24;
    public static final int OFFSET_Y = 240;
    public static final int COLOR = 0xFFFFFFFF;
    public static final String FORMAT = "{label}{value}";

    private final java.util.function.Function<String, Object> setting;
    private HudPackage spec;

    public PackageHudFeature(HudPackage spec, java.util.function.Function<String, Object> setting) {
        this.spec = spec;
        this.setting = setting;
    }

    public void update(HudPackage next) {
        // The feature is bound to one package id; update only swaps in a newer spec for the same
        // id.
        if (!spec.id.equals(next.id)) throw new IllegalArgumentException("Package ID changed");
        spec = next;
    }

    public List<String> line(double x, double y, double z, int fps) {
        String value = spec.render(x, y, z, fps);
        // Labels show unless the setting is exactly Boolean.FALSE, so a missing or non-boolean
        // value counts as on.
        boolean showLabel = !Boolean.FALSE.equals(setting.apply("Show Label"));
        String label = showLabel ? text("Label", "", 48) : "";
        // With the label hidden, the format is reduced to the bare value.
        String format = showLabel ? text("Text Format", FORMAT, 96) : "{value}";
        return HudText.format(format, label, value,
                Boolean.TRUE.equals(setting.apply("Separate Value Color")),
                Boolean.TRUE.equals(setting.apply("Flip Label and Value")));
    }

    /** Returns the setting's text, or the fallback if it is not a string, too long or has control or surrogate characters. */
    private String text(String key, String fallback, int limit) {
        Object value = setting.apply(key);
        if (!(value instanceof String)) return fallback;
        String text = (String) value;
        // codePoints joins valid surrogate pairs into one code point above 0xFFFF, so only
        // unpaired surrogates fall in 0xD800-0xDFFF and are rejected.
        return text.length() <= limit
                && !text.codePoints().anyMatch(c -> Character.isISOControl(c)
                || c >= 0xD800 && c <= 0xDFFF)
                ? text : fallback;
    }
}
