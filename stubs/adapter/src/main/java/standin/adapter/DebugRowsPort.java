/*
 * Stand-in version adapter, not a real one: DebugRowsAccess over the stand-in game. While a style
 * is set the game's debug screen draws the style's rows (the game draws them in the style's plain
 * colours, so white is true) with its background, label and value colours and shadow; null gives
 * the game's own look back.
 */
package standin.adapter;

import java.awt.image.BufferedImage;
import java.util.List;

import neutron.spi.port.DebugRowsAccess;
import standin.game.Hooks;

final class DebugRowsPort extends Port implements DebugRowsAccess {
    private Style style;
    private final Hooks rows = new Hooks() {
        @Override
        public boolean debugRows(BufferedImage frame, List<String> base) {
            mc.gui.drawDebug(frame, style.rows(base, true), style.background(), style.labelColor(),
                    style.valueColor(), style.shadow());
            return true;
        }
    };

    DebugRowsPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setStyle(Style style) {
        mc.hooks.remove(rows);
        this.style = style;
        if (style != null) mc.hooks.add(rows);
        say(style == null ? "style vanilla" : String.format("style background %08X label %08X value %08X shadow %s",
                style.background(), style.labelColor(), style.valueColor(), style.shadow()));
    }
}
