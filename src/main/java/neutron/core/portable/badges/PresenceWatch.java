/*
 * Keeps one long-poll watch running for the players rendered in the last two seconds and hands
 * each snapshot to the lookup. seen records render times. Once the cooldowns pass and the id set
 * has changed, maintain prunes stale ids and either stops the old watcher thread or starts a new
 * one on a copy of the set. The watcher loops on the watch endpoint, sends each cursor back, and
 * checks under the lock that its list is still the active one before delivering. Failures push
 * retryAt out with doubling backoff, and defer pushes serviceAt out for server cooldowns.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Holds one perishable watch for the local presence cache's current rendered-ID table. */
public final class PresenceWatch implements AutoCloseable {
    private static final int RESUBSCRIBE_MS = 100;
    private static final long VISIBLE_NANOS = TimeUnit.SECONDS.toNanos(2L);

    private final URI base;
    private final BadgeSession.Transport transport;
    private final BadgeLookup lookup;
    private final LongSupplier clock;
    private final Map<UUID, Long> visible = new LinkedHashMap<>();
    /**
     * Identity of the list the running watcher serves. Replacing it, even with an empty list,
     * makes that watcher drop its results and exit.
     */
    private List<UUID> active = Collections.emptyList();
    private Thread thread;
    private boolean enabled;
    private boolean closed;
    private long retryAt;
    private long serviceAt;
    private long retryMillis = 2000L;

    public PresenceWatch(URI base, BadgeSession.Transport transport, BadgeLookup lookup, LongSupplier clock) {
        this.base = base;
        this.transport = transport;
        this.lookup = lookup;
        this.clock = clock;
        retryAt = serviceAt = clock.getAsLong();
    }

    public synchronized void capability(boolean supported) {
        if (enabled == supported) return;
        enabled = supported;
        if (!supported) {
            visible.clear();
            cancel();
        }
    }

    public synchronized void seen(UUID id) {
        if (!enabled || closed || id == null) return;
        Long last = visible.get(id);
        long now = clock.getAsLong();
        // A new id is admitted only while fewer than 100 are held. A known id's time is refreshed
        // at most every 500 ms, a quarter of the 2 s window.
        if (last == null ? visible.size() < 100
                : now - last >= VISIBLE_NANOS / 4) visible.put(id, now);
    }

    public synchronized void defer(long seconds) {
        if (seconds > 0) serviceAt = Math.max(serviceAt, clock.getAsLong() + TimeUnit.SECONDS.toNanos(seconds));
        else return;
        cancel();
    }

    /** Milliseconds from the given clock origin until the service cooldown ends. */
    public synchronized long serviceReady(long origin) {
        return TimeUnit.NANOSECONDS.toMillis(serviceAt - origin);
    }

    public synchronized void maintain() {
        long now = clock.getAsLong();
        if (!enabled || closed) return;
        // Ids unseen for over 2 s leave the set, which changes it and so restarts the watch below.
        visible.values().removeIf(seen -> now - seen > VISIBLE_NANOS);
        if (now < Math.max(retryAt, serviceAt)) return;
        // The lists hold no duplicates, so equal size plus containment means the same set, and the
        // current watch is kept.
        if (active.size() == visible.size() && visible.keySet().containsAll(active)) return;
        // Only one watcher runs at a time. This pass interrupts it, its finally block clears
        // thread, and a later maintain starts the replacement.
        if (thread != null) { cancel(); return; }
        List<UUID> ids = new ArrayList<>(visible.keySet());
        active = ids;
        thread = new Thread(() -> observe(ids), "Neutron presence watch");
        thread.setContextClassLoader(null);
        thread.setDaemon(true);
        thread.start();
    }

    private void cancel() { active = Collections.emptyList(); lookup.stopWatching(); if (thread != null) thread.interrupt(); }

    @Override public synchronized void close() { closed = true; visible.clear(); cancel(); }

    private void observe(List<UUID> ids) {
        Map<String, Object> body = new HashMap<>();
        body.put("uuids", ids);
        try {
            for (; !Thread.currentThread().isInterrupted(); TimeUnit.MILLISECONDS.sleep(RESUBSCRIBE_MS)) {
                long sent = clock.getAsLong();
                Map<?, ?> reply = BadgeService.post(transport, base.resolve("v1/watch"), body, null);
                long received = clock.getAsLong();
                Object token = reply.get("cursor");
                Object players = reply.get("players");
                Object held = reply.get("heldMs");
                if (!(token instanceof String) || !((String) token).matches("[a-f0-9]{64}")
                        || !(players instanceof Map) || !(held instanceof Number)) throw new IOException("Invalid presence watch snapshot");
                long millis = ((Number) held).longValue();
                if (millis < 0 || millis > 35000L) throw new IOException("Invalid presence watch duration");
                // The snapshot is dated at send time plus the server's reported hold, never later
                // than receipt. For example, sent at 0 s with heldMs 30000 and received at 30.2 s
                // gives 30 s.
                long sampled = Math.min(received, sent + TimeUnit.MILLISECONDS.toNanos(millis));
                Object previous = body.put("cursor", token);
                // An unchanged cursor returned in under a second would otherwise become a tight request loop.
                if (token.equals(previous) && received - sent < TimeUnit.SECONDS.toNanos(1L)) throw new IOException("Early unchanged presence watch response");
                synchronized (this) {
                    // An identity mismatch means cancel or a newer watch replaced active, so this
                    // reply is stale and the thread ends.
                    if (active != ids) return;
                    lookup.watchSnapshot(ids, (Map) players, sampled);
                    // Backoff resets only from the second good reply on, so a watch that fails
                    // right after its first reply keeps growing its delay.
                    if (previous != null) retryMillis = 2000L;
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException failure) {
            synchronized (this) {
                if (active == ids) {
                    lookup.watchFailed(ids);
                    if (failure instanceof BadgeService.Failure) defer(((BadgeService.Failure) failure).cooldownSeconds);
                    retryAt = clock.getAsLong() + TimeUnit.MILLISECONDS.toNanos(retryMillis);
                    // The delay runs 2, 4, 8 s and so on, capped at 60 s.
                    retryMillis = Math.min(60000L, retryMillis * 2);
                }
            }
        } finally {
            synchronized (this) {
                active = Collections.emptyList(); lookup.stopWatching(); thread = null;
            }
        }
    }
}
