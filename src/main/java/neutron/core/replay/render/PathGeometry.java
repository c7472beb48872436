/*
 * Turns a camera path into two keyframe arrays: polyline vertices in line and keyframe crosses in
 * markers, both replaced by rebuild. The record method draws them straight into frame geometry.
 * emitLine and emitMarkers hand their positions to a VertexSink after subtracting an origin. Both
 * arrays are capped, so per-frame work stays bounded however many keyframes the path holds.
 */
package neutron.core.replay.render;

import java.util.List;

import neutron.core.replay.edit.CameraKeyframe;
import neutron.core.replay.edit.CameraPath;
import neutron.core.replay.edit.Interpolation;
import neutron.spi.port.WorldOverlay;

/**
 * The path a replay camera flies along: a line joining the keyframes, and
 * small cross markers at them.
 *
 * <p>For Catmull-Rom paths each leg is subdivided by sampling the path, and
 * consecutive samples are connected with straight lines. The geometry is
 * kept in world coordinates and emitted relative to a given origin.
 */
public final class PathGeometry {
    /** Default sub-segments per leg for the spline. */
    public static final int DEFAULT_DETAIL = 8;

    /** Caps on subdivisions per leg, line segments and markers, whatever the
     * keyframe count. */
    private static final int MAX_SUBDIVISIONS = 32;
    private static final int MAX_SEGMENTS = 1024;
    private static final int MAX_MARKERS = 256;

    private static final CameraKeyframe[] EMPTY = new CameraKeyframe[0];

    /** Polyline through the sampled path. */
    CameraKeyframe[] line = EMPTY;
    /** Cross markers at the keyframes themselves. */
    CameraKeyframe[] markers = EMPTY;

    /** Recomputes both datasets from the path and interpolation mode. */
    public void rebuild(CameraPath path, Interpolation interpolation, int detail) {
        if (path == null || path.size() == 0) {
            line = markers = EMPTY;
            return;
        }
        List<CameraKeyframe> keys = path.keyframes();
        // Markers are computed before the single-keyframe return, so one keyframe still gets a
        // marker but no line.
        markers = selectKeys(keys, MAX_MARKERS);

        int legs = keys.size() - 1;
        if (legs == 0) {
            line = EMPTY;
            return;
        }
        // Clamps detail to at least 1 and at most min(32, 1024 / legs); detail 8 with 300 legs
        // gives 3, and more than 1024 legs gives 0, which takes the straight-line branch below.
        int perLeg = Math.min(Math.max(1, detail), Math.min(MAX_SUBDIVISIONS, MAX_SEGMENTS / legs));
        if (interpolation != Interpolation.CATMULL_ROM || legs < 2 || perLeg <= 1) {
            // Other modes, single legs and one-step legs are drawn as
            // straight lines between the keyframes.
            line = selectKeys(keys, MAX_SEGMENTS + 1);
            return;
        }

        // Each leg adds its start key plus perLeg - 1 samples, and the last key closes the line,
        // giving legs * perLeg + 1 entries.
        line = new CameraKeyframe[legs * perLeg + 1];
        int outIndex = 0;
        for (int leg = 0; leg < legs; leg++) {
            CameraKeyframe start = keys.get(leg);
            line[outIndex++] = start;
            long duration = keys.get(leg + 1).timeNanos - start.timeNanos;
            // Splits the duration into a whole step and a remainder, so step times need no
            // floating-point divide; duration 10 with perLeg 3 gives steps of 3 and remainder 1.
            long stepWhole = Long.divideUnsigned(duration, perLeg);
            long stepRemainder = Long.remainderUnsigned(duration, perLeg);
            for (int step = 1; step < perLeg; step++) {
                long fraction = step;
                // With the numbers above, steps 1 and 2 land at start + 3 and start + 6, since the
                // remainder terms 1/3 and 2/3 truncate to 0.
                long time = start.timeNanos + stepWhole * step + stepRemainder * fraction / perLeg;
                line[outIndex++] = path.sample(time, interpolation);
            }
        }
        line[outIndex] = keys.get(legs);
    }

    /** Draws the path into the frame geometry. */
    public void record(WorldOverlay.Geometry geometry) {
        // Joins consecutive points, so n points give n - 1 segments and fewer than two give none.
        for (int i = 1; i < line.length; i++) {
            CameraKeyframe a = line[i - 1];
            CameraKeyframe b = line[i];
            geometry.line(a.x, a.y, a.z, b.x, b.y, b.z, 0xFF38D6F0, 2F);
        }
        for (CameraKeyframe marker : markers) {
            // Each marker is three axis-aligned strokes reaching 0.045 to either side of the
            // keyframe.
            double arm = 0.045;
            geometry.line(marker.x - arm, marker.y, marker.z, marker.x + arm, marker.y, marker.z, 0xFFFFBD3D, 7F);
            geometry.line(marker.x, marker.y - arm, marker.z, marker.x, marker.y + arm, marker.z, 0xFFFFBD3D, 7F);
            geometry.line(marker.x, marker.y, marker.z - arm, marker.x, marker.y, marker.z + arm, 0xFFFFBD3D, 7F);
        }
    }

    /** The first, the last and evenly spaced keys between, at most {@code max}. */
    private static CameraKeyframe[] selectKeys(List<CameraKeyframe> keys, int max) {
        int count = Math.min(keys.size(), max);
        CameraKeyframe[] result = new CameraKeyframe[count];
        for (int i = 0; i < count; i++) {
            // Spreads indices evenly from 0 to size - 1 in long arithmetic; 10 keys with max 4
            // pick 0, 3, 6 and 9, and a count of 1 picks only index 0 through the Math.max guard.
            int source = (int) ((long) i * (keys.size() - 1) / Math.max(1, count - 1));
            result[i] = keys.get(source);
        }
        return result;
    }

    public boolean hasMarkers() {
        return markers.length != 0;
    }

    public boolean hasLine() {
        return line.length != 0;
    }

    /**
     * Emit each dataset relative to the given origin, so the vertices handed
     * to the sink are small numbers.
     */
    public void emitLine(double originX, double originY, double originZ, VertexSink sink) {
        emit(line, originX, originY, originZ, sink);
    }

    public void emitMarkers(double originX, double originY, double originZ, VertexSink sink) {
        emit(markers, originX, originY, originZ, sink);
    }

    /**
     * Subtracts the origin from every vertex, in array order.
     */
    static void emit(CameraKeyframe[] vertices, double originX, double originY, double originZ, VertexSink sink) {
        for (CameraKeyframe vertex : vertices) {
            sink.vertex(vertex.x - originX, vertex.y - originY, vertex.z - originZ);
        }
    }

    public interface VertexSink {
        void vertex(double x, double y, double z);
    }
}
