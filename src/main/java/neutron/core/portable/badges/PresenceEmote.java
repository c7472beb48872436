/*
 * Pairs a play instance id with an EmotePlayback and converts between it and the compact wire form
 * of id, play and remaining milliseconds. read turns a received remaining time into a local start
 * instant relative to the request time, and wire does the reverse for publishing.
 */
package neutron.core.portable.badges;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import neutron.core.portable.emotes.Emote;
import neutron.core.portable.emotes.EmotePlayback;

/** Converts only the compact public pulse metadata to an absolute local deadline. */
public final class PresenceEmote {
    final UUID play;
    final EmotePlayback playback;

    public PresenceEmote(UUID play, EmotePlayback playback) {
        this.play = play;
        this.playback = playback;
    }

    /** Converts the local real-time deadline into the service-relative contract. */
    public Map<String, Object> wire(long now) {
        // Returns null once playback is over; a 3000 ms emote started 1200 ms ago sends
        // remainingMs 1800.
        if (!playback.active(now)) return null;
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("play", play.toString());
        value.put("id", playback.emote.id);
        value.put("remainingMs", playback.emote.durationMillis
            - (now - playback.startNanos) / 1_000_000L);
        return value;
    }

    static PresenceEmote read(Object value, long requestedAt, PresenceEmote current) {
        if (!(value instanceof Map)) return null;
        Map<?,?> map = (Map<?,?>)value;
        // Requires exactly the three keys, a known emote, and a whole remaining time from 1 up to
        // the emote's duration.
        if (map.size() != 3) return null;
        Object identifier = map.get("id"), play = map.get("play"),
            remaining = map.get("remainingMs");
        if (!(identifier instanceof String) || !(play instanceof String)
                || !(remaining instanceof Number)) return null;
        Emote emote = Emote.byId((String)identifier);
        double rawMillis = ((Number)remaining).doubleValue();
        if (emote == null || rawMillis < 1 || rawMillis > emote.durationMillis
                || rawMillis != Math.rint(rawMillis)) return null;
        UUID instance;
        try { instance = UUID.fromString((String)play); }
        catch (IllegalArgumentException malformed) { return null; }
        // UUID.fromString accepts spellings such as uppercase; matching the lowercase canonical
        // form rejects them.
        if (!instance.toString().equals(play)) return null;
        // A repeated play id keeps the current instance so its start does not drift between polls;
        // a different emote under the same play id is rejected.
        if (current != null && current.play.equals(instance))
            return current.playback.emote == emote ? current : null;
        // The start is back-dated by the time already played, so a 3000 ms emote with 1000 ms
        // remaining starts 2000 ms before requestedAt.
        long startedAt = requestedAt
            - ((long)emote.durationMillis - (long)rawMillis) * 1_000_000L;
        return new PresenceEmote(instance, new EmotePlayback(emote, startedAt));
    }
}
