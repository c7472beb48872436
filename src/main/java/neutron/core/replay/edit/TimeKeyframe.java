/*
 * Immutable point of the time-remap track that pairs a timeline time with a recording time.
 */
package neutron.core.replay.edit;

/** Maps an edited-timeline time to the original recording time it represents. */
public final class TimeKeyframe {
    public final long timeNanos, recordingNanos;

    public TimeKeyframe(long timeNanos, long recordingNanos) {
        // Both times are validated here, so withTime also throws on a negative new time.
        if (timeNanos < 0 || recordingNanos < 0)
            throw new IllegalArgumentException("Time keyframes require nonnegative timestamps");
        this.timeNanos = timeNanos;
        this.recordingNanos = recordingNanos;
    }

    public TimeKeyframe withTime(long newTimeNanos) {
        return new TimeKeyframe(newTimeNanos, recordingNanos);
    }
}
