/*
 * Stand-in version adapter, not a real one: G2mGlint over the stand-in game. While a style is set,
 * each glint the game draws (standin.game.Glint: in hand, or in the hotbar with gui true) asks the
 * style whether it shows, its colour given the game's own and the glint clock, its speed and its
 * scale. Each change of what a glint is drawn with prints one line.
 */
package standin.adapter;

import neutron.spi.port.G2mGlint;
import standin.game.Glint;
import standin.game.Hooks;

final class G2mGlintPort extends Port implements G2mGlint, Hooks {
    private Style style;
    private String hand, gui;

    G2mGlintPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setStyle(Style style) {
        listen(style != null);
        this.style = style;
        hand = gui = null;
        say(style == null ? "style removed: the game's glint" : "style set");
    }

    @Override
    public void glint(Glint glint) {
        if (style == null) return;
        glint.visible = style.visible();
        glint.color = style.color(glint.gui, glint.color, glint.millis);
        glint.speed = style.speed();
        glint.scale = style.scale();
        String line = glint.toString();
        if (!line.equals(glint.gui ? gui : hand)) say("glint " + line);
        if (glint.gui) gui = line; else hand = line;
    }
}
