/*
 * Records which emote started and when, and tells whether a given time lies within that emote's
 * duration, counted in nanoseconds.
 */
package neutron.core.portable.emotes;

import java.util.Objects;

public final class EmotePlayback {
    public final Emote emote;
    public final long startNanos;

    public EmotePlayback(Emote emote, long startNanos) {
        this.emote = Objects.requireNonNull(emote);
        this.startNanos = startNanos;
    }

    public boolean active(long nowNanos) {
        long elapsed = nowNanos - startNanos;
        return elapsed >= 0 && elapsed < emote.durationMillis * 1_000_000L;
    }
}
