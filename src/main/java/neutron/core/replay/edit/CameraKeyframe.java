/*
 * Immutable camera pose on the replay timeline: a time, a position, look angles and a field of
 * view. Moving one creates a new instance, and equals is left as identity, so the editor can find
 * the exact keyframe it selected.
 */
package neutron.core.replay.edit;

/** One camera-path keyframe; yaw blends the short way around the circle. */
public final class CameraKeyframe {
    /** Time in nanoseconds. */
    public final long timeNanos;
    public final double x, y, z;
    public final float yaw, pitch, fov;

    public CameraKeyframe(long timeNanos, double x, double y, double z, float yaw, float pitch, float fov) {
        this.timeNanos = timeNanos;
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch; this.fov = fov;
    }

    public CameraKeyframe withTime(long newTimeNanos) {
        return new CameraKeyframe(newTimeNanos, x, y, z, yaw, pitch, fov);
    }

    /**
     * Blends a at t = 0 into b at t = 1 and stamps the result with timeNanos. Position, pitch and
     * field of view blend straight; yaw follows angleDelta, so 170 to -170 passes through 180.
     */
    public static CameraKeyframe interpolateAt(CameraKeyframe a, CameraKeyframe b, double t, long timeNanos) {
        return new CameraKeyframe(timeNanos,
                a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t,
                (float) (a.yaw + angleDelta(a.yaw, b.yaw) * t),
                (float) (a.pitch + (b.pitch - a.pitch) * t),
                (float) (a.fov + (b.fov - a.fov) * t));
    }

    /**
     * Shortest signed turn from one angle to another, in [-180, 180); from 170 to -170 it is 20.
     */
    public static float angleDelta(float from, float to) {
        double delta = ((to - (double) from) % 360.0 + 540.0) % 360.0 - 180.0;
        return (float) delta;
    }
}
