/*
 * Stand-in version adapter, not a real one: MenuStyleAccess over the stand-in game. While a painter
 * is set, each part of a vanilla screen it accepts (the scrim, buttons, their labels, text fields)
 * is offered to it with its place in GUI units, the GUI scale and its hover, fully shown (focus 1);
 * the game draws the parts it leaves.
 */
package standin.adapter;

import neutron.spi.port.MenuStyleAccess;
import standin.game.Hooks;

final class MenuStylePort extends Port implements MenuStyleAccess {
    private Painter painter;
    private final Hooks parts = new Hooks() {
        @Override
        public boolean menuPart(String name, Object control, int x, int y, int w, int h, boolean active, boolean hovered,
                String label) {
            Part part = Part.valueOf(name);
            return painter.accepts(part) && ((StandInRender) adapter.render()).paint(mc.frame, (canvas, frame) ->
                    painter.draw(canvas, frame, part, control, x, y, w, h, (float) mc.guiScale, active, hovered, 1f, label));
        }
    };

    MenuStylePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setPainter(Painter painter) {
        mc.hooks.remove(parts);
        this.painter = painter;
        if (painter != null) mc.hooks.add(parts);
        say(painter == null ? "painter removed: vanilla screens" : "painter set");
    }
}
