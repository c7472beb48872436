/*
 * Stores the world and time of every call, even calls that return 0, and derives from them how
 * much of the previous frame to keep.
 */
package neutron.core.render;

/**
 * Previous-frame weight for motion blur, tracking only the last frame time and world identity.
 */
public final class MotionBlurHistory {
    /** Frame gaps longer than this break continuity. */
    private static final long MAX_FRAME_GAP_NANOS = 250_000_000L;
    private static final double FRAME_NANOS_AT_60_FPS = 1.6666666666666666E7;
    private Object world;
    private long previousTime;

    /**
     * Framerate-independent exponential decay weight; 0 when the world changed, time did not advance, or the
     * frame gap was too long.
     */
    public float nextWeight(Object currentWorld, long currentTime, double amount) {
        long delta = currentTime - this.previousTime;
        boolean continuous = this.world == currentWorld && delta > 0L && delta <= MAX_FRAME_GAP_NANOS;
        this.world = currentWorld;
        this.previousTime = currentTime;
        if (!continuous) return 0f;
        // The base is amount × 0.09 per 60 fps frame: amount 5 gives 0.45 at 16.7 ms and 0.45² =
        // 0.2025 at 33.3 ms.
        return (float) Math.pow(amount * 0.09, delta / FRAME_NANOS_AT_60_FPS);
    }

    public void reset() {
        this.world = null;
    }
}
