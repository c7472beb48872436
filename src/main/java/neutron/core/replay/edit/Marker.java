/*
 * Immutable timeline bookmark; moving one creates a new instance.
 */
package neutron.core.replay.edit;

/** A named, colored bookmark on the replay timeline. */
public final class Marker {
    /** Time in nanoseconds. */
    public final long timeNanos;
    public final String name;
    /** ARGB display color. */
    public final int argb;

    public Marker(long timeNanos, String name, int argb) {
        this.timeNanos = timeNanos; this.name = name; this.argb = argb;
    }

    /**
     * Marker does not override equals, so the copy never matches the original in list lookups.
     * Callers must swap it in with replaceMarker.
     */
    public Marker withTime(long newTimeNanos) { return new Marker(newTimeNanos, name, argb); }
}
