/*
 * Screens label text for the Neutron typeface: a label qualifies only if it is non-empty and every
 * character passes the check below.
 */
package neutron.core.features.menustyle;

/** Shared rules for text that a menu renderer may draw in the Neutron typeface. */
public final class MenuLabels {
    private MenuLabels() {}

    /** Whether the Neutron font can draw every glyph in the label. Vanilla controls are preserved otherwise. */
    public static boolean supported(String label) {
        if (label == null || label.isEmpty()) return false;
        for (int i = 0; i < label.length(); i++) {
            char ch = label.charAt(i);
            if (ch == '\u00A7'
                    || Character.isISOControl(ch)
                    || ch > 0xFF && "\u2026\u2019\u2013\u2014\u2039\u203A".indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }
}
