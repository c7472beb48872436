/*
 * Holds an orbit camera's yaw and pitch, which ease toward target angles built up from turn
 * deltas. Callers poll wantsActivation every frame, call start with the player's angles when it
 * asks to begin and stop when it declines; turns then move the targets, and smoothing advances
 * only inside turn calls, timed by the nanoTime they pass.
 */
package neutron.core.features.freelook;

/** Orbit camera state. Callers supply deltas and mode; this owns smoothing and clamps. */
public final class FreelookCamera {

    private static final float MOUSE_TO_DEGREES = 0.15F;
    private static final double SMOOTHING_RATE = 24.0D;
    private static final double MAX_FRAME_SECONDS = 0.1D;

    private boolean active;
    private boolean keyWasDown;
    private float targetYaw;
    private float targetPitch;
    private float yaw;
    private float pitch;
    private long lastSample;

    /** Advances cumulative rising-edge state, then applies either hold or latch semantics. */
    public boolean wantsActivation(boolean available, boolean key, boolean toggle) {
        boolean pressed = key && !keyWasDown;
        keyWasDown = key;
        // In toggle mode a fresh press flips the latch: inactive with a press gives true, active
        // with a press gives false, and active without a press keeps true.
        boolean request = available && (toggle ? active != pressed : key);
        return request;
    }

    public void start(float currentYaw, float currentPitch, long nanoTime) {
        pitch = clamp(currentPitch);
        targetPitch = pitch;
        yaw = currentYaw % 360.0F;
        targetYaw = yaw;
        lastSample = nanoTime;
        active = true;
    }

    public void stop() {
        active = false;
    }

    public boolean active() {
        return active;
    }

    /** Converts raw mouse deltas to degrees; the vertical delta is negated. */
    public void turnMouseDeltas(float dX, float dY, boolean invertYaw, boolean invertPitch,
                                boolean smooth, long nanoTime) {
        turnDegrees(dX * MOUSE_TO_DEGREES, -dY * MOUSE_TO_DEGREES,
                invertYaw, invertPitch, smooth, nanoTime);
    }

    public void turnDegrees(float dYaw, float dPitch, boolean invertYaw, boolean invertPitch,
                            boolean smooth, long nanoTime) {
        targetYaw += invertYaw ? -dYaw : dYaw;
        targetPitch = clamp(targetPitch + (invertPitch ? -dPitch : dPitch));

        // A clock that runs backwards gives zero, and long gaps are capped at 0.1 s.
        double elapsed = Math.min(MAX_FRAME_SECONDS,
                Math.max(0L, nanoTime - lastSample) * 1.0E-9D);
        // At 60 fps elapsed is about 0.0167 s, so alpha is 1 - e^-0.4, about 0.33.
        float alpha = smooth ? (float) -Math.expm1(-SMOOTHING_RATE * elapsed) : 1.0F;
        yaw += (targetYaw - yaw) * alpha;
        pitch += (targetPitch - pitch) * alpha;
        lastSample = nanoTime;

        // Yaw 370 gives 370 % 360 = 10, so 360 comes off both yaw and target, keeping the gap
        // between them.
        float wholeTurns = (float) (yaw - yaw % 360.0F);
        yaw -= wholeTurns;
        targetYaw -= wholeTurns;
    }

    public float yaw() {
        return yaw;
    }

    public float pitch() {
        return pitch;
    }

    private static float clamp(float pitch) {
        return Math.max(-90.0F, Math.min(90.0F, pitch));
    }
}
