/*
 * Keeps an integer colour whose top byte is forced to 0xFF on construction and on load, while hue
 * reads and edits go through Theme.
 */
package neutron.core.module.settings;

import neutron.core.ui.theme.Theme;

/**
 * An RGB colour stored as an opaque ARGB integer, editable through its hue.
 */
public final class ColorSetting extends Setting<Integer> {
    public ColorSetting(String name, int defaultArgb) {
        // The mask keeps only the low 24 bits, so 0x00FF8800 is stored as 0xFFFF8800.
        super(name, 0xFF000000 | (defaultArgb & 0xFFFFFF));
    }

    public float hue() {
        return Theme.hueOf(get());
    }

    /** Sets the colour to the given hue at full saturation and value. */
    public void setHue(float hue) {
        set(Theme.hsv(hue, 1f, 1f));
    }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object value) {
        if (value instanceof Number) set(0xFF000000 | (((Number) value).intValue() & 0xFFFFFF));
        else if (value instanceof String) {
            String hex = (String) value;
            // The leading '#' is optional; unparsable text leaves the value unchanged and fires no
            // listener.
            if (hex.startsWith("#")) hex = hex.substring(1);
            try { set(0xFF000000 | (Integer.parseUnsignedInt(hex, 16) & 0xFFFFFF)); }
            catch (NumberFormatException ignored) { }
        }
    }
}
