/*
 * Stand-in version adapter, not a real one: CameraZoomAccess over the stand-in game. The input
 * context is the world while no screen is open. While a policy is set it answers the FOV of each
 * frame (printed once it settles), the mouse sensitivity each tick (the game's 0.5 option; printed
 * when it changes) and whether a wheel turn in gameplay is its own instead of the hotbar's.
 */
package standin.adapter;

import java.util.Locale;

import neutron.spi.port.CameraZoomAccess;
import standin.game.Hooks;

final class CameraZoomPort extends Port implements CameraZoomAccess {
    /** The game's mouse sensitivity option. */
    private static final double SENSITIVITY = 0.5;
    private Policy policy;
    private long frames;
    private float previous;
    private String fov, sensitivity;
    private final Hooks zoom = new Hooks() {
        @Override
        public float fov(float degrees, float option, float partialTicks) {
            float used = (float) policy.worldDegrees(degrees, ++frames, System.nanoTime());
            String line = String.format(Locale.ROOT, "fov %.1f -> %.1f", degrees, used);
            if (used == previous && !line.equals(fov)) say(fov = line);
            previous = used;
            return used;
        }

        @Override
        public void tick() {
            if (policy == null) return;
            String line = String.format(Locale.ROOT, "sensitivity %.2f -> %.2f", SENSITIVITY, policy.sensitivity(SENSITIVITY));
            if (!line.equals(sensitivity)) say(sensitivity = line);
        }

        @Override
        public boolean scroll(float x, float y, double delta) {
            boolean taken = mc.screen == null && policy.consumeVertical(delta);
            if (taken) say("scroll " + delta + " taken");
            return taken;
        }
    };

    CameraZoomPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object inputContext() {
        return mc.screen == null ? mc.level : null;
    }

    @Override
    public void setPolicy(Policy policy) {
        mc.hooks.remove(zoom);
        this.policy = policy;
        fov = sensitivity = null;
        if (policy != null) mc.hooks.add(zoom);
        say(policy == null ? "policy removed" : "policy set");
    }
}
