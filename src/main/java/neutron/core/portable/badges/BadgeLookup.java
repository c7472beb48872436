/*
 * Batches player lookups for a background fetcher and caches each answer with a separate hit or
 * miss lifetime. Callers show interest through request or rendered, which put ids on a bounded
 * pending queue. nextBatch drains that queue, drops ids whose last render is stale, and registers
 * the returned list by identity in inFlight. Only a completion, retry or wire response carrying
 * that same list object is applied, so stale or foreign lists are ignored. A watch snapshot writes
 * entries directly and stops normal fetching for watched ids. Every public method locks the
 * instance.
 */
package neutron.core.portable.badges;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

import neutron.core.portable.emotes.EmotePlayback;

/** Bounded dynamic batching with independently expiring hits and misses. */
public final class BadgeLookup {
    static final int BATCH_SIZE = 100;
    /**
     * Counts ids that are queued or in a batch; enqueue refuses new ids once this many are
     * outstanding.
     */
    static final int MAX_OUTSTANDING = 512;
    static final int MAX_CACHED = 2048;
    /**
     * Hits live 60 seconds and misses 30, both measured on the injected nanosecond clock.
     */
    static final long HIT_TTL = TimeUnit.SECONDS.toNanos(60);
    static final long MISS_TTL = TimeUnit.SECONDS.toNanos(30);
    private static final Pattern BADGE_ID =
        Pattern.compile("[a-z0-9_-]{1,32}");
    private final LongSupplier clock;
    private final ArrayDeque<UUID> pending = new ArrayDeque<>();
    /**
     * Holds the last render that asked for an id; an id queued by request has no entry here, so
     * nextBatch never drops it as stale.
     */
    private final Map<UUID, Long> lastRendered = new HashMap<>();
    private final Set<UUID> outstanding = new HashSet<>();
    /**
     * Identity set, so two batches with equal contents stay distinct and only the exact list
     * object from nextBatch is accepted back.
     */
    private final Set<List<UUID>> inFlight =
        Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Access order makes the first key the least recently read or written one, which is the one
     * evicted.
     */
    private final LinkedHashMap<UUID, Entry> cache = new LinkedHashMap<UUID, Entry>(16, 0.75f, true);
    /**
     * Ids covered by the current watch snapshot; request and rendered never queue them, and normal
     * completions skip them.
     */
    private Set<UUID> watched = Collections.emptySet();

    public BadgeLookup() {
        this(System::nanoTime);
    }

    public BadgeLookup(LongSupplier clock) {
        this.clock = clock;
    }

    public synchronized void request(UUID id) {
        if (id != null && !watched.contains(id) && cached(id) == null) {
            enqueue(id);
            // Clearing the render time keeps nextBatch from discarding this explicitly requested
            // id.
            lastRendered.remove(id);
        }
    }

    /**
     * Drops only a cached miss so the next request fetches again; a cached badge is kept.
     */
    public synchronized void invalidateMiss(UUID id) {
        Entry e = cache.get(id);
        if (e != null && e.badge == null) cache.remove(id);
    }

    public synchronized EmotePlayback rendered(UUID id, boolean fetchCosmetics) {
        Entry e = cached(id);
        long now = clock.getAsLong();
        // Queues a fetch when there is no live entry, or when cosmetics are wanted and the entry
        // is at least two seconds old. The render time is stamped if the id was newly queued or an
        // earlier render already tracks it, which keeps it alive in nextBatch.
        if (!watched.contains(id)
                && (e == null
                    || fetchCosmetics && now - e.refreshed >= TimeUnit.SECONDS.toNanos(2))
                && (enqueue(id) || lastRendered.containsKey(id))) {
            lastRendered.put(id, now);
        }
        // Playback is returned only when cosmetics are requested and only while it is still
        // active.
        return fetchCosmetics && e != null && e.emote != null && e.emote.playback.active(now)
            ? e.emote.playback : null;
    }

    private boolean enqueue(UUID id) {
        // Returns false when the cap is reached or the id is already outstanding; in both cases
        // nothing is queued.
        if (outstanding.size() >= MAX_OUTSTANDING || !outstanding.add(id)) return false;
        pending.addLast(id);
        return true;
    }

    public synchronized String badge(UUID id) {
        Entry e = cached(id);
        return e == null ? null : e.badge;
    }

    public synchronized Map<String, String> cosmetics(UUID id) {
        Entry e = cached(id);
        return e == null ? Collections.<String, String>emptyMap() : e.cosmetics;
    }

    private Entry cached(UUID id) {
        Entry e = cache.get(id);
        if (e == null) return null;
        // Expired entries are removed on read, so every getter treats them as absent; comparing a
        // difference with zero stays correct if the nanosecond counter wraps.
        if (clock.getAsLong() - e.expires >= 0) {
            cache.remove(id);
            return null;
        }
        return e;
    }

    public synchronized List<UUID> nextBatch() {
        if (pending.isEmpty()) return Collections.emptyList();
        int total = Math.min(BATCH_SIZE, pending.size());
        List<UUID> batch = new ArrayList<>(total);
        long now = clock.getAsLong();
        // Stale ids do not count toward the batch, so with 150 queued and 10 stale ids at the
        // front the loop drops those 10, still returns 100, and leaves 40 queued.
        while (!pending.isEmpty() && batch.size() < total) {
            UUID id = pending.removeFirst();
            Long seen = lastRendered.get(id);
            if (seen != null && now - seen > TimeUnit.SECONDS.toNanos(2)) {
                // Releasing the stale id from outstanding lets a later render queue it again.
                outstanding.remove(id);
                lastRendered.remove(id);
            } else {
                batch.add(id);
            }
        }
        // An all-stale drain returns the shared empty list, which is never registered in inFlight.
        if (batch.isEmpty()) return Collections.emptyList();
        List<UUID> immutable = Collections.unmodifiableList(batch);
        inFlight.add(immutable);
        return immutable;
    }

    public synchronized void complete(List<UUID> ids, Map<UUID, String> badges) {
        complete(ids, badges, Collections.<UUID,Map<String,String>>emptyMap());
    }

    public synchronized void complete(List<UUID> ids, Map<UUID, String> badges,
                                      Map<UUID, Map<String, String>> cosmetics) {
        complete(ids, badges, cosmetics, Collections.<UUID,Object>emptyMap(), clock.getAsLong());
    }

    public synchronized void complete(List<UUID> ids, Map<UUID, String> badges,
                                      Map<UUID, Map<String, String>> cosmetics,
                                      Map<UUID, Object> emotes, long requestedAt) {
        // An unknown or already settled batch is ignored, so a late duplicate completion cannot
        // overwrite newer data.
        if (!inFlight.remove(ids)) return;
        apply(ids, badges, cosmetics, emotes, requestedAt, false);
    }

    private void apply(List<UUID> ids, Map<UUID, String> badges,
                       Map<UUID, Map<String,String>> cosmetics, Map<UUID,Object> emotes,
                       long requestedAt, boolean watched) {
        long now = clock.getAsLong();
        for (UUID id : ids) {
            if (!watched) {
                outstanding.remove(id);
                lastRendered.remove(id);
                Entry current = cache.get(id);
                // A normal result is skipped for a watched id or for an entry refreshed after this
                // request was sent, e.g. a request sent at t=5 loses to a snapshot written at t=7.
                // Watched updates skip this check.
                if (this.watched.contains(id)
                    || current != null && current.refreshed > requestedAt) continue;
            }
            String badge = badges.get(id);
            Map<String, String> outfit = cosmetics.get(id);
            Entry previous = cache.get(id);
            // Passing the previous emote lets a pulse with the same play id keep its original
            // start instead of being re-anchored; a miss stores no emote.
            PresenceEmote emote = badge == null ? null : PresenceEmote.read(
                    emotes.get(id), requestedAt, previous == null ? null : previous.emote);
            cache.put(id, new Entry(badge, outfit, emote, now,
                now + (badge == null ? MISS_TTL : HIT_TTL)));
            if (cache.size() > MAX_CACHED)
                cache.remove(cache.keySet().iterator().next());
        }
    }

    /** Validates and stores a complete public service response for one request. */
    public synchronized void completeWire(List<UUID> ids, Map<?,?> response,
                                          boolean acceptEmotes, long requestedAt) {
        // Like complete, only a batch still registered in inFlight is applied.
        if (inFlight.remove(ids)) applyWire(ids, response, acceptEmotes, requestedAt, false);
    }

    /**
     * Replaces the watched set and writes the snapshot as authoritative entries, bypassing
     * inFlight and the refresh-time check, with emotes always accepted.
     */
    synchronized void watchSnapshot(List<UUID> ids, Map<?,?> response, long capturedAt) {
        watched = new HashSet<>(ids);
        applyWire(ids, response, true, capturedAt, true);
    }

    /**
     * Ends watching and queues every id again for normal lookup, subject to the outstanding cap.
     */
    synchronized void watchFailed(List<UUID> ids) {
        stopWatching();
        for (UUID id : ids) enqueue(id);
    }

    synchronized void stopWatching() { watched = Collections.emptySet(); }

    private void applyWire(List<UUID> ids, Map<?,?> response, boolean acceptEmotes,
                           long requestedAt, boolean watched) {
        Map<UUID,Object> emotes = new HashMap<>();
        Map<UUID,Map<String,String>> cosmetics = new HashMap<>();
        Map<UUID,String> badges = new HashMap<>();
        for (UUID id : ids) {
            // Keys are the ids' string forms. A map value supplies badge, emote and cosmetics; any
            // other value is taken as the badge itself.
            Object value = response.get(id.toString());
            if (value instanceof Map) {
                Map<?,?> detail = (Map<?,?>) value;
                value = detail.get("badge");
                if (acceptEmotes) emotes.put(id, detail.get("emote"));
                Object cosmeticValue = detail.get("cosmetics");
                if (cosmeticValue instanceof Map) {
                    cosmetics.put(id, BadgeEquipment.bundledEquipment(
                        (Map<?,?>) cosmeticValue));
                }
            }
            // A missing badge or one outside 1 to 32 lowercase letters, digits, underscores or
            // hyphens loses its cosmetics and is stored as a miss.
            if (!(value instanceof String)
                    || !BADGE_ID.matcher((String) value).matches()) {
                cosmetics.remove(id);
            } else {
                badges.put(id, (String) value);
            }
        }
        apply(ids, badges, cosmetics, emotes, requestedAt, watched);
    }

    public synchronized void retry(List<UUID> ids) {
        // Its ids stay in outstanding while requeued, so they cannot be queued twice meanwhile.
        if (inFlight.remove(ids)) pending.addAll(ids);
    }

    /**
     * Also forgets in-flight batches, so any later response to an earlier batch is ignored.
     */
    public synchronized void clear() {
        watched = Collections.emptySet();
        pending.clear();
        lastRendered.clear();
        outstanding.clear();
        inFlight.clear();
        cache.clear();
    }

    /**
     * Immutable cache record; cosmetics are copied into a read-only map and are always empty for a
     * miss.
     */
    private static final class Entry {
        final String badge; final Map<String,String> cosmetics; final long expires;
        final long refreshed; final PresenceEmote emote;
        Entry(String badge, Map<String,String> cosmetics, PresenceEmote emote,
              long refreshed, long expires) {
            this.emote = emote; this.refreshed = refreshed;
            this.badge = badge;
            this.cosmetics = cosmetics == null || cosmetics.isEmpty() || badge == null ? Collections.<String,String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String,String>(cosmetics));
            this.expires = expires;
        }
    }
}
