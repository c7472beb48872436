/*
 * F3 Display: restyles the debug screen through a DebugRowsAccess. While enabled this feature is
 * the port's Style, so the host reads its colours and shadow live from the settings; disable
 * restores the host's own look with null. When the host draws the rows plain (white), embedded
 * formatting codes are removed so the label and value colours apply to the whole row.
 */
package neutron.core.portable.features.a2f;

import java.util.ArrayList;
import java.util.List;

import neutron.spi.port.DebugRowsAccess;

/** F3 Display — debug screen background, text colours and shadow. */
final class DebugRows extends Feature implements DebugRowsAccess.Style {
    private final DebugRowsAccess port;

    DebugRows(DebugRowsAccess port) {
        super("F3 Display", DebugRowsAccess.class);
        this.port = port;
        // The host's defaults: grey rows at 56 percent, light grey text, no shadow.
        define("Background", true);
        define("Background Color", 0xFF505050);
        define("Background Opacity", 56);
        define("Label Color", 0xFFE0E0E0);
        define("Value Color", 0xFFE0E0E0);
        define("Text Shadow", false);
    }

    @Override public void enable() { port.setStyle(this); }

    @Override public void disable() { port.setStyle(null); }

    @Override public List<String> rows(List<String> base, boolean white) {
        if (!white) return base;
        List<String> rows = new ArrayList<>(base.size());
        // A section sign and the character after it form one formatting code.
        for (String row : base) rows.add(row.replaceAll("\u00a7.", ""));
        return rows;
    }

    @Override public int background() {
        return on("Background") ? HudFeature.alpha(color("Background Color"), number("Background Opacity", 0, 100, 1) / 100) : 0;
    }

    @Override public int labelColor() { return color("Label Color"); }

    @Override public int valueColor() { return color("Value Color"); }

    @Override public boolean shadow() { return on("Text Shadow"); }
}
