/*
 * Stand-in version adapter, not a real one: G2mGuiScale over the stand-in game. The scales are the
 * horizontal and vertical GUI scale the game draws its GUI with in place of its GUI scale option;
 * 0 on both axes hands the scale back to the option.
 */
package standin.adapter;

import neutron.spi.port.G2mGuiScale;

final class G2mGuiScalePort extends Port implements G2mGuiScale {

    G2mGuiScalePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setScales(int logicalX, int logicalY) {
        mc.guiScaleOverrideX = logicalX;
        mc.guiScaleOverrideY = logicalY;
        say("gui scale " + mc.guiScaleX() + " x " + mc.guiScaleY() + (logicalX == 0 && logicalY == 0 ? " (the option)" : ""));
    }

    @Override
    public String state() {
        return "x=" + mc.guiScaleX() + " y=" + mc.guiScaleY() + " option=" + mc.guiScale;
    }
}
