/*
 * Smooths a pet's offset toward a target that depends on movement. While moving, the target is
 * -3·side on x, -2 + 1.5·lift on y and 4·forward on z; when still or sneaking it is zero. The lag
 * is reset when the player reference changes, time goes backwards, more than 0.5 seconds pass, or
 * dt is invalid.
 */
package neutron.core.cosmetics;

public final class PetFollow {
    private static final double RESPONSE_PER_SECOND = 10;
    private static final double MAX_FRAME_GAP = 0.5;
    private static final float REST_THRESHOLD = 0.015f;

    private Object player;
    private double lastTime;
    private double lagX;
    private double lagY;
    private double lagZ;

    public float x;
    public float y;
    public float z;

    public void update(Frame frame) {
        if (player != frame.player || frame.time < lastTime
                || frame.time - lastTime > MAX_FRAME_GAP
                || !Double.isFinite(frame.dt) || frame.dt < 0 || frame.dt > MAX_FRAME_GAP) {
            lagX = lagY = lagZ = 0;
        }
        player = frame.player;
        lastTime = frame.time;

        float side = movement(frame.side);
        float forward = movement(frame.forward);
        float lift = movement(frame.lift);
        boolean moving = !frame.sneaking && (Math.abs(side) > REST_THRESHOLD
                || Math.abs(forward) > REST_THRESHOLD
                || Math.abs(lift) > REST_THRESHOLD);
        // The response equals 1 - e^(-10·dt), so dt = 0.05 closes about 39% of the remaining gap.
        // A dt of 0 leaves the lag unchanged.
        double response = frame.dt > 0 && frame.dt <= MAX_FRAME_GAP
                ? -Math.expm1(-RESPONSE_PER_SECOND * frame.dt) : 0;
        lagX += ((moving ? -3 * side : 0) - lagX) * response;
        lagY += ((moving ? -2 + 1.5 * lift : 0) - lagY) * response;
        lagZ += ((moving ? 4 * forward : 0) - lagZ) * response;

        x = frame.petX + (float) lagX;
        y = frame.petY + (float) lagY;
        z = frame.petZ + (float) lagZ;
    }

    private static float movement(float value) {
        // Non-finite inputs count as no movement, and others are clamped to [-1, 1].
        return Float.isFinite(value) ? Math.max(-1, Math.min(1, value)) : 0;
    }
}
