/*
 * Stand-in version adapter, not a real one: the third-person front view. The view is available
 * for the world joined (its session); front switches the game's camera to the front view and back
 * to the perspective it had before, printed when it changes.
 */
package standin.adapter;

import neutron.spi.port.FrontViewAccess;

final class FrontViewPort extends Port implements FrontViewAccess {
    /** The perspective before the front view, while it is on. */
    private String before;

    FrontViewPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object availableSession() {
        return mc.level;
    }

    @Override
    public void front(boolean on) {
        if (on == (before != null)) return;
        String from = mc.renderer.perspective;
        mc.renderer.perspective = on ? "front" : before;
        before = on ? from : null;
        say("camera " + from + " -> " + mc.renderer.perspective);
    }
}
