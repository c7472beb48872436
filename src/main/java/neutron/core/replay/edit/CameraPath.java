/*
 * Stores camera keyframes in time order and produces a camera pose for any playback time. The pose
 * comes either from straight blending of the two surrounding keyframes or from a Catmull-Rom curve
 * through up to four of them. All keyframes live in one KeyframeList. Every public method locks
 * the path, so edits and sampling from different threads never interleave. The caller picks the
 * interpolation mode for each sample call, so the path itself holds no mode.
 */
package neutron.core.replay.edit;

import java.util.List;

public final class CameraPath {
    private final KeyframeList<CameraKeyframe> keyframes = new KeyframeList<>(k -> k.timeNanos);

    public synchronized void add(CameraKeyframe keyframe) { keyframes.add(keyframe); }
    /**
     * Returns false when the keyframe is not in the path. Otherwise the copy at the new time goes
     * through add, so it replaces any keyframe already sitting at that time.
     */
    public synchronized boolean move(CameraKeyframe keyframe, long newTimeNanos) {
        if (!keyframes.remove(keyframe)) return false;
        add(keyframe.withTime(newTimeNanos));
        return true;
    }
    public synchronized boolean remove(CameraKeyframe keyframe) { return keyframes.remove(keyframe); }
    public synchronized boolean removeNearest(long timeNanos, long toleranceNanos) { return keyframes.removeNearest(timeNanos, toleranceNanos); }
    public synchronized List<CameraKeyframe> keyframes() { return keyframes.copy(); }
    public synchronized int size() { return keyframes.size(); }
    public synchronized void clear() { keyframes.clear(); }
    /**
     * An empty path reports 0 here and in lastTime, the same as a path whose only keyframe is at
     * 0, so check size first when that matters.
     */
    public synchronized long firstTime() { return keyframes.isEmpty() ? 0L : keyframes.get(0).timeNanos; }
    public synchronized long lastTime() { return keyframes.isEmpty() ? 0L : keyframes.get(keyframes.size() - 1).timeNanos; }

    /**
     * Returns null only for an empty path. Times before the first or after the last keyframe clamp
     * to that end keyframe, and an exact hit returns the stored keyframe itself. Any other time
     * gets a new keyframe built for that time.
     */
    public synchronized CameraKeyframe sample(long timeNanos, Interpolation interpolation) {
        int n = keyframes.size();
        if (n == 0) return null;
        if (n == 1 || timeNanos <= keyframes.get(0).timeNanos) return keyframes.get(0);
        if (timeNanos >= keyframes.get(n - 1).timeNanos) return keyframes.get(n - 1);
        // The time lies strictly inside the path here, so next is between 1 and n-1 and next-1 is
        // always a valid left neighbour.
        int next = keyframes.indexAtOrAfter(timeNanos);
        if (keyframes.get(next).timeNanos == timeNanos) return keyframes.get(next);
        int i = next - 1;
        CameraKeyframe a = keyframes.get(i), b = keyframes.get(i + 1);
        // Catmull-Rom needs at least three keyframes, so a two-keyframe path falls back to
        // straight blending even in that mode.
        if (interpolation == Interpolation.CATMULL_ROM && n >= 3) return catmullRom(i, timeNanos);
        double span = b.timeNanos - a.timeNanos;
        // For example, keyframes at 100 and 300 sampled at 150 give t = 50 / 200 = 0.25.
        double t = span <= 0 ? 0.0 : (timeNanos - a.timeNanos) / span;
        return CameraKeyframe.interpolateAt(a, b, t, timeNanos);
    }

    // Uniform Catmull-Rom over the keyframes around segment i, with end keyframes repeated;
    // yaw is unwrapped so the curve takes the short way around.
    private CameraKeyframe catmullRom(int i, long timeNanos) {
        int n = keyframes.size();
        // Indices are clamped at both ends, so on the first segment p0 is p1 and on the last
        // segment p3 is p2.
        CameraKeyframe p0 = keyframes.get(Math.max(0, i - 1)), p1 = keyframes.get(i),
                p2 = keyframes.get(Math.min(n - 1, i + 1)), p3 = keyframes.get(Math.min(n - 1, i + 2));
        double span = p2.timeNanos - p1.timeNanos;
        // Only the p1 to p2 gap sets t, so how far apart the outer keyframes are in time does not
        // change the curve's speed.
        double t = span <= 0 ? 0.0 : (timeNanos - p1.timeNanos) / span;
        double t2 = t * t, t3 = t2 * t;
        return new CameraKeyframe(timeNanos,
                spline(p0.x, p1.x, p2.x, p3.x, t, t2, t3),
                spline(p0.y, p1.y, p2.y, p3.y, t, t2, t3),
                spline(p0.z, p1.z, p2.z, p3.z, t, t2, t3),
                (float) angleSpline(p0.yaw, p1.yaw, p2.yaw, p3.yaw, t, t2, t3),
                (float) spline(p0.pitch, p1.pitch, p2.pitch, p3.pitch, t, t2, t3),
                (float) spline(p0.fov, p1.fov, p2.fov, p3.fov, t, t2, t3));
    }

    /**
     * At t = 0 this gives exactly p1 and at t = 1 exactly p2, so the curve passes through each
     * keyframe and joins neighbouring segments without a jump.
     */
    private static double spline(double p0, double p1, double p2, double p3, double t, double t2, double t3) {
        return 0.5 * (2 * p1 + (-p0 + p2) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /**
     * Rebases the angles so p1 is zero. Each other control point is built by adding angleDelta
     * steps outward from p1, which makes the four values one continuous sequence with no jump at
     * the wrap point. The spline result is then added back onto p1.
     */
    private static double angleSpline(float p0, float p1, float p2, float p3, double t, double t2, double t3) {
        double q0 = p1 - CameraKeyframe.angleDelta(p0, p1);
        double q2 = p1 + CameraKeyframe.angleDelta(p1, p2);
        double q3 = q2 + CameraKeyframe.angleDelta(p2, p3);
        return p1 + spline(q0 - p1, 0.0, q2 - p1, q3 - p1, t, t2, t3);
    }
}
