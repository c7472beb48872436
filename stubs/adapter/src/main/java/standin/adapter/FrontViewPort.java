/*
 * Stand-in version adapter, not a real one: the third-person front view. The view is available
 * for the world joined (its session); front switches the camera, printed when it changes.
 */
package standin.adapter;

import neutron.spi.port.FrontViewAccess;

final class FrontViewPort extends Port implements FrontViewAccess {
    private boolean front;

    FrontViewPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object availableSession() {
        return mc.level;
    }

    @Override
    public void front(boolean on) {
        if (on != front) say(on ? "camera front view" : "camera first person");
        front = on;
    }
}
