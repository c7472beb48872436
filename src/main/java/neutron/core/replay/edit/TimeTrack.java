/*
 * Maps edited-timeline time to recording time through sorted TimeKeyframes. Between keys it uses
 * straight blending or, in CATMULL_ROM mode with more than two keys, a cubic Hermite curve whose
 * tangents are limited so the result stays between the two surrounding recording times. Every
 * method locks the track, and ReplayEdit.toJson takes the same lock to read a consistent snapshot.
 */
package neutron.core.replay.edit;

import java.util.List;

public final class TimeTrack {
    private final KeyframeList<TimeKeyframe> keys = new KeyframeList<>(k -> k.timeNanos);
    private Interpolation interpolation = Interpolation.LINEAR;

    public synchronized List<TimeKeyframe> keyframes() { return keys.copy(); }
    public synchronized int size() { return keys.size(); }
    public synchronized long firstTime() { return keys.isEmpty() ? 0L : keys.get(0).timeNanos; }
    public synchronized long lastTime() { return keys.isEmpty() ? 0L : keys.get(size() - 1).timeNanos; }
    public synchronized void clear() { keys.clear(); }

    /** A key at an existing time replaces the old one. */
    public synchronized void add(TimeKeyframe key) { keys.add(key); }

    public synchronized boolean remove(TimeKeyframe key) { return keys.remove(key); }
    public synchronized boolean removeNearest(long nanos, long tolerance) { return keys.removeNearest(nanos, tolerance); }
    public synchronized Interpolation interpolation() { return interpolation; }
    public synchronized void setInterpolation(Interpolation mode) { interpolation = mode == null ? Interpolation.LINEAR : mode; }

    public synchronized boolean move(TimeKeyframe key, long newTimeNanos) {
        // The copy is built before removal, so a negative new time throws while the track is still
        // unchanged.
        TimeKeyframe moved = key.withTime(newTimeNanos);
        if (!keys.remove(key)) return false;
        keys.add(moved);
        return true;
    }

    public synchronized long sample(long nanos) {
        // With no keys, timeline time maps to itself, and negative times clamp to 0.
        if (keys.isEmpty()) return Math.max(0L, nanos);
        int right = keys.indexAtOrAfter(nanos);
        // Times past the last key hold its recording time, and times before the first key hold the
        // first key's recording time.
        if (right == size()) return keys.get(right - 1).recordingNanos;
        TimeKeyframe b = keys.get(right);
        if (right == 0 || nanos == b.timeNanos) return b.recordingNanos;
        TimeKeyframe a = keys.get(right - 1);
        long duration = b.timeNanos - a.timeNanos;
        long distance = b.recordingNanos - a.recordingNanos;
        // Duration is positive because key times are unique and nanos lies strictly between a and
        // b. For example, a = (0, 1000) and b = (100, 3000) at nanos 25 give t = 0.25, offset 500
        // and a result of 1500.
        double t = (double) (nanos - a.timeNanos) / duration;
        double offset = distance * t;
        if (interpolation == Interpolation.CATMULL_ROM && size() > 2) {
            // Cubic Hermite with limited tangents so the mapping does not overshoot the segment
            double velocity = (double) distance / duration;
            double m1 = right > 1 ? tangent(slope(keys.get(right - 2), a), velocity) : velocity;
            double m2 = right + 1 < size() ? tangent(velocity, slope(b, keys.get(right + 1))) : velocity;
            double u = 1 - t;
            // When both tangents equal velocity, this simplifies to distance * t, so end segments
            // that lack a neighbour behave like the linear path.
            offset = distance * t * t * (3 - 2 * t) + duration * t * u * (u * m1 - t * m2);
        }
        // Clamps the rounded offset between 0 and distance in either direction, so the result
        // never leaves the a to b recording range.
        long bounded = Math.max(Math.min(0L, distance), Math.min(Math.max(0L, distance), Math.round(offset)));
        return a.recordingNanos + bounded;
    }

    private static double slope(TimeKeyframe a, TimeKeyframe b) {
        return (double) (b.recordingNanos - a.recordingNanos) / (b.timeNanos - a.timeNanos);
    }

    private static double tangent(double left, double right) {
        // A sign change or a flat neighbouring slope gives a flat tangent. Otherwise it is the
        // average slope capped at twice the smaller one. For example, slopes 1 and 5 average 3,
        // which is capped to 2.
        if (left * right <= 0) return 0;
        return Math.copySign(Math.min(Math.abs((left + right) / 2), 2
                * Math.min(Math.abs(left), Math.abs(right))), left);
    }
}
