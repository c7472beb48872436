/*
 * Runs freelook over an OrbitCameraAccess port: enable installs turn as the port's turn handler,
 * and both tick and turn call updateActivation before publishing the camera's angles and
 * perspective choice to the port. Deltas are passed through as degrees, without the mouse scaling.
 * Orbiting ends when focus is lost or moves to another session.
 */
package neutron.core.portable.features.a2f;

import neutron.core.features.freelook.FreelookCamera;
import neutron.spi.InputBackend;
import neutron.spi.port.OrbitCameraAccess;

final class Freelook extends Feature {
    private final OrbitCameraAccess port;
    private final InputBackend input;
    private final FreelookCamera camera = new FreelookCamera();
    private Object session;
    /**
     * Set when a stop is forced while the key is held, so that same press cannot restart orbiting
     * until the key is released.
     */
    private boolean waitForRelease;

    Freelook(OrbitCameraAccess port, InputBackend input) {
        super("Freelook", OrbitCameraAccess.class);
        this.port = port;
        this.input = input;
        define("Freelook Key", 56);
        define("Toggle", false);
        define("Invert Pitch", false);
        define("Invert Yaw", false);
        define("Smooth Camera", true);
        define("Perspective", "Rear");
    }

    @Override public boolean ownsCamera() { return camera.active(); }

    @Override public void enable() { port.setTurnHandler(this::turn); }

    @Override public void disable() {
        port.setTurnHandler(null);
        stop();
        // Clears the camera's remembered key state so the first press after re-enabling counts as
        // new.
        camera.wantsActivation(false, false, false);
        waitForRelease = false;
    }

    @Override public void tick() {
        updateActivation();
        if (camera.active()) publish();
    }

    private void updateActivation() {
        Object focused = port.focusedSession();
        int key = (int) number("Freelook Key", -1, Integer.MAX_VALUE, 1);
        // Key codes outside 1 to 255 leave freelook unbound and therefore unavailable.
        boolean bound = key > 0 && key < 256;
        boolean down = bound && input.down(key);
        if (focused == null || (camera.active() && session != focused)) {
            stop();
            waitForRelease = down;
        }
        if (!down) waitForRelease = false;
        if (!camera.wantsActivation(
                focused != null && bound && !waitForRelease, down, on("Toggle")))
            stop();
        else if (!camera.active()) {
            camera.start(port.playerYaw(), port.playerPitch(), System.nanoTime());
            session = focused;
        }
    }

    private boolean turn(float deltaX, float deltaY) {
        updateActivation();
        if (!camera.active()) return false;
        camera.turnDegrees(deltaX, deltaY, on("Invert Yaw"), on("Invert Pitch"),
                on("Smooth Camera"), System.nanoTime());
        publish();
        return true;
    }

    private void publish() {
        port.setOrbit(camera.yaw(), camera.pitch(), "Front".equals(string("Perspective")));
    }

    private void stop() {
        // The port's orbit is cleared only if one was published; the session is dropped
        // regardless.
        if (camera.active()) port.clearOrbit();
        camera.stop();
        session = null;
    }
}
