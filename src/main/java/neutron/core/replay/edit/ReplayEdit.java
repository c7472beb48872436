/*
 * Holds all editable state for one replay: markers, the camera path with its interpolation mode,
 * and the time-remap track. It converts that state to and from a JSON object. Parsing tolerates
 * missing sections, wrong types and bad values by falling back to defaults or skipping entries.
 * Only a non-object root, or text the Json parser rejects, raises an error. Marker operations lock
 * this object, while the camera path and time track lock themselves.
 */
package neutron.core.replay.edit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import neutron.core.module.config.Json;

/** Edit state for one replay file. */
public final class ReplayEdit {
    private static final Comparator<Marker> MARKER_ORDER = Comparator.comparingLong(m -> m.timeNanos);

    /**
     * Kept in insertion order; sorting happens only on copies.
     */
    private final List<Marker> markers = new ArrayList<>();
    private final CameraPath cameraPath = new CameraPath();
    private final TimeTrack timeTrack = new TimeTrack();
    /**
     * Applies to sampling of cameraPath; the time track keeps its own mode.
     */
    private Interpolation interpolation = Interpolation.CATMULL_ROM;

    /**
     * Returns a sorted snapshot. The sort is stable, so markers at the same time keep their
     * insertion order.
     */
    public synchronized List<Marker> markers() {
        List<Marker> copy = new ArrayList<>(markers);
        Collections.sort(copy, MARKER_ORDER);
        return copy;
    }
    public synchronized void addMarker(Marker marker) { markers.add(Objects.requireNonNull(marker)); }
    public synchronized boolean removeMarker(Marker marker) { return markers.remove(marker); }

    /** Replaces the marker in place, keeping its position in the list. */
    public synchronized boolean replaceMarker(Marker selected, Marker replacement) {
        // Marker has no equals of its own, so this finds only the very instance given.
        int index = markers.indexOf(selected);
        if (index < 0) return false;
        markers.set(index, Objects.requireNonNull(replacement));
        return true;
    }

    /**
     * A null selection returns false instead of throwing.
     */
    public synchronized boolean moveMarker(Marker selected, long newTimeNanos) {
        return selected != null && replaceMarker(selected, selected.withTime(newTimeNanos));
    }

    public synchronized boolean removeMarkerNearest(long timeNanos, long toleranceNanos) {
        Marker best = null; long bestDelta = Long.MAX_VALUE;
        for (Marker m : markers) {
            long delta = m.timeNanos >= timeNanos ? m.timeNanos - timeNanos : timeNanos - m.timeNanos;
            // A distance too large for a long wraps negative, and that marker is skipped. Strict
            // less-than keeps the first marker in list order on ties.
            if (delta >= 0 && (best == null || delta < bestDelta)) { bestDelta = delta; best = m; }
        }
        // A negative tolerance always fails here, because bestDelta is never negative.
        if (best == null || bestDelta > toleranceNanos) return false;
        markers.remove(best);
        return true;
    }

    /**
     * Returns the live objects, not copies; they have their own locks.
     */
    public CameraPath cameraPath() { return cameraPath; }
    public TimeTrack timeTrack() { return timeTrack; }
    public synchronized Interpolation interpolation() { return interpolation; }
    public synchronized void setInterpolation(Interpolation interpolation) {
        this.interpolation = interpolation == null ? Interpolation.CATMULL_ROM : interpolation;
    }

    /**
     * Never throws: null or unparsable text gives an empty edit. Use parse to tell bad input apart
     * from no edits.
     */
    public static ReplayEdit fromJson(String text) {
        try { return text == null ? new ReplayEdit() : parse(text); }
        catch (Json.ParseException ignored) { return new ReplayEdit(); }
    }

    static ReplayEdit parse(String text) throws Json.ParseException {
        Object parsed = Json.parse(text);
        // A valid JSON array or scalar is rejected the same way as malformed text, so load reports
        // it as invalid.
        if (!(parsed instanceof Map)) throw new Json.ParseException("Expected replay edit object", 0);
        Map<?, ?> root = (Map<?, ?>) parsed;
        ReplayEdit edit = new ReplayEdit();
        edit.readMarkers(root.get("markers"));
        edit.readCamera(root.get("cameraPath"));
        edit.readTimeTrack(root.get("timeTrack"));
        return edit;
    }

    private static List<?> entries(Object value) {
        return value instanceof List ? (List<?>) value : Collections.emptyList();
    }

    private void readMarkers(Object value) {
        for (Object item : entries(value)) if (item instanceof Map<?, ?>) {
            Map<?, ?> m = (Map<?, ?>) item;
            // A missing or wrong-typed field falls back to time 0, an empty name and a default
            // color. A fractional color number is truncated by longValue.
            addMarker(new Marker(readTime(m.get("time"), 0), str(m.get("name"), ""),
                    (int) num(m.get("color"), -22016)));
        }
    }

    private void readCamera(Object value) {
        if (!(value instanceof Map)) return;
        Map<?, ?> path = (Map<?, ?>) value;
        // The mode is read before the keyframes. It falls back to the current value, which is
        // CATMULL_ROM on a new edit.
        setInterpolation(readMode(path, interpolation));
        for (Object item : entries(path.get("keyframes"))) if (item instanceof Map<?, ?>) {
            Map<?, ?> k = (Map<?, ?>) item;
            // Keyframes go through add, so a later entry with a duplicate time replaces an earlier
            // one.
            cameraPath.add(new CameraKeyframe(readTime(k.get("time"), 0), decimal(k.get("x"), 0),
                    decimal(k.get("y"), 0), decimal(k.get("z"), 0), angle(k.get("yaw"), 0),
                    angle(k.get("pitch"), 0), angle(k.get("fov"), 70)));
        }
    }

    private void readTimeTrack(Object value) {
        if (!(value instanceof Map)) return;
        Map<?, ?> track = (Map<?, ?>) value;
        timeTrack.setInterpolation(readMode(track, Interpolation.LINEAR));
        for (Object item : entries(track.get("keyframes"))) if (item instanceof Map<?, ?>) {
            Map<?, ?> k = (Map<?, ?>) item;
            // A missing, unreadable or negative time gives a negative value, and the entry is
            // dropped, because the TimeKeyframe constructor would throw on it.
            long time = readTime(k.get("time"), -1), recording = readTime(k.get("recordingTime"), -1);
            if (time >= 0 && recording >= 0) timeTrack.add(new TimeKeyframe(time, recording));
        }
    }

    private static Interpolation readMode(Map<?, ?> track, Interpolation fallback) {
        // A missing name reads as an empty string, which valueOf rejects. Matching is
        // case-sensitive against the names toJson writes.
        try { return Interpolation.valueOf(str(track.get("interpolation"), "")); }
        catch (IllegalArgumentException ignored) { return fallback; }
    }

    public synchronized String toJson() {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Object> markersJson = new ArrayList<>();
        // markers() re-enters this lock and returns the sorted copy, so the file always lists
        // markers by time.
        for (Marker m : markers()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("time", writeTime(m.timeNanos)); entry.put("name", m.name); entry.put("color", m.argb);
            markersJson.add(entry);
        }
        root.put("markers", markersJson);
        Map<String, Object> path = new LinkedHashMap<>();
        path.put("interpolation", interpolation.name());
        List<Object> keys = new ArrayList<>();
        for (CameraKeyframe k : cameraPath.keyframes()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("time", writeTime(k.timeNanos)); entry.put("x", k.x); entry.put("y", k.y);
            entry.put("z", k.z); entry.put("yaw", (double) k.yaw); entry.put("pitch", (double) k.pitch);
            entry.put("fov", (double) k.fov); keys.add(entry);
        }
        path.put("keyframes", keys); root.put("cameraPath", path);
        Map<String, Object> track = new LinkedHashMap<>();
        List<Object> timeKeys = new ArrayList<>();
        // Holding the track's own lock keeps its mode and keyframes from the same moment, because
        // TimeTrack methods lock that same object.
        synchronized (timeTrack) {
            track.put("interpolation", timeTrack.interpolation().name());
            for (TimeKeyframe k : timeTrack.keyframes()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("time", writeTime(k.timeNanos));
                entry.put("recordingTime", writeTime(k.recordingNanos));
                timeKeys.add(entry);
            }
        }
        track.put("keyframes", timeKeys); root.put("timeTrack", track);
        return Json.toJson(root);
    }

    private static Object writeTime(long nanos) {
        final long exactLimit = 1L << 53;
        // Beyond plus or minus 2^53 a double can no longer hold every integer, so such times are
        // written as decimal strings. For example, 9007199254740993 would round to
        // 9007199254740992 as a JSON number. readTime accepts both forms.
        return nanos >= -exactLimit && nanos <= exactLimit ? (Object) nanos : Long.toString(nanos);
    }

    /**
     * A string must parse as a whole long or the fallback is used. Numbers are converted with
     * longValue, which drops any fraction.
     */
    private static long readTime(Object value, long fallback) {
        if (value instanceof String) try { return Long.parseLong((String) value); }
        catch (NumberFormatException ignored) { return fallback; }
        return num(value, fallback);
    }

    private static long num(Object o, long fallback) { return o instanceof Number ? ((Number) o).longValue() : fallback; }
    private static double decimal(Object value, double fallback) {
        double d = value instanceof Number ? ((Number) value).doubleValue() : fallback;
        // NaN and infinities from the parser fall back, so no non-finite coordinate enters a
        // keyframe.
        return Double.isFinite(d) ? d : fallback;
    }
    private static float angle(Object value, float fallback) {
        // Checked again after narrowing: a finite double such as 1e300 becomes infinite as a float
        // and also falls back.
        float f = (float) decimal(value, fallback); return Float.isFinite(f) ? f : fallback;
    }
    private static String str(Object o, String fallback) { return o instanceof String ? (String) o : fallback; }
}
