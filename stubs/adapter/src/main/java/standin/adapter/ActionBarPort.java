/*
 * Stand-in version adapter, not a real one: ActionBarAccess over the stand-in game. A style sets
 * the scale, vertical offset (GUI pixels), opacity, shadow and hiding the game draws its action
 * bar text with; null gives the game's own look back.
 */
package standin.adapter;

import neutron.spi.port.ActionBarAccess;

final class ActionBarPort extends Port implements ActionBarAccess {
    ActionBarPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setStyle(Style style) {
        Style s = style == null ? new Style(1, 0, 1, false, false) : style;
        mc.gui.actionBarScale = s.scale;
        mc.gui.actionBarOffset = s.offsetPixels;
        mc.gui.actionBarOpacity = s.opacity;
        mc.gui.actionBarShadow = s.shadow;
        mc.gui.actionBarHidden = s.hidden;
        say(style == null ? "style vanilla" : "style scale " + s.scale + " offset " + s.offsetPixels + " opacity "
                + s.opacity + " shadow " + s.shadow + " hidden " + s.hidden);
    }

    @Override
    public String state() {
        return mc.gui.toString();
    }
}
