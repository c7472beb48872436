/*
 * Looks up a player's tier from a configurable HTTP(S) endpoint and caches hits and misses with
 * separate lifetimes. tier() answers from the cache and may start at most one rate-limited fetch
 * on a single daemon worker. publish() moves a finished fetch into the cache and advances the
 * cache clock, so callers must keep calling it for results and expiry to progress. configure()
 * drops the cache, any in-flight fetch and the worker whenever the endpoint changes. All state is
 * guarded by the instance lock.
 */
package neutron.core.portable.features.s2z;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import neutron.core.module.config.Json;
import neutron.spi.port.TierDisplayAccess;

/** Shared, bounded, non-authenticated player tier lookup. */
final class TierLookup {
    /**
     * Declaration order ranks tiers, with a lower ordinal being better. parseTier indexes this
     * array by (tier - 1) * 2 + pos.
     */
    enum Tier {HT1, LT1, HT2, LT2, HT3, LT3, HT4, LT4, HT5, LT5}

    private static final long REQUEST_INTERVAL = TimeUnit.MILLISECONDS.toNanos(500);
    private static final long HIT_TTL = TimeUnit.MINUTES.toNanos(10);
    private static final long MISS_TTL = TimeUnit.MINUTES.toNanos(2);
    private static final int MAX_CACHE_ENTRIES = 2048;
    private static final int MAX_RESPONSE_BYTES = 16 * 1024;
    private static final Tier[] TIERS = Tier.values();

    private final TierDisplayAccess transport;
    private final LongSupplier clock;
    private final Supplier<ExecutorService> workerFactory;
    /**
     * Access order puts the least recently read or written entry first in iteration, which publish
     * evicts.
     */
    private final Map<UUID, Entry> cache = new LinkedHashMap<UUID, Entry>(16, 0.75f, true);
    private ExecutorService worker;
    /**
     * Expiry in tier() is measured against this publish-time stamp rather than the live clock, so
     * entries only age as publish runs.
     */
    private long cacheTime;
    private long lastRequest;
    /**
     * This stays false until the first request, so the very first lookup is not held back by the
     * interval.
     */
    private boolean requested;
    private Future<Tier> pending;
    private UUID subject;
    private URI endpoint;

    TierLookup(TierDisplayAccess transport) {
        // The daemon worker does not keep the JVM alive, and the null context class loader keeps
        // the thread from pinning a loader.
        this(transport, System::nanoTime, () -> Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Neutron tier lookup");
            thread.setDaemon(true);
            thread.setContextClassLoader(null);
            return thread;
        }));
    }

    TierLookup(TierDisplayAccess transport, LongSupplier clock,
               Supplier<ExecutorService> workerFactory) {
        this.transport = transport;
        this.clock = clock;
        this.workerFactory = workerFactory;
    }

    /**
     * An unchanged endpoint, including null to null, changes nothing. Otherwise the in-flight
     * fetch is cancelled with an interrupt and the worker is shut down. tier() only creates a new
     * worker once the old one has terminated.
     */
    synchronized void configure(String base) {
        URI next = parseEndpoint(base);
        if (Objects.equals(endpoint, next)) return;
        endpoint = next;
        cache.clear();
        if (pending != null) pending.cancel(true);
        pending = null;
        subject = null;
        if (worker != null) worker.shutdownNow();
    }

    /** Publishes a finished off-frame lookup into the time-based cache. */
    synchronized void publish() {
        // The stamp advances even when nothing is pending, which is what lets cached entries
        // expire.
        cacheTime = clock.getAsLong();
        if (pending == null || !pending.isDone()) return;
        try {
            cache.put(subject, new Entry(pending.get(), cacheTime));
        } catch (ExecutionException ignored) {
            // A failed fetch is cached as a miss, so it is retried after the shorter miss
            // lifetime.
            cache.put(subject, new Entry(null, cacheTime));
        } catch (InterruptedException ignored) {
            // When interrupted, nothing is cached, but pending is still cleared in the finally
            // block, so the player can be requested again.
            Thread.currentThread().interrupt();
        } finally {
            // Each publish adds at most one entry, so removing a single eldest entry keeps the
            // cache at 2048.
            if (cache.size() > MAX_CACHE_ENTRIES) {
                cache.remove(cache.keySet().iterator().next());
            }
            pending = null;
            subject = null;
        }
    }

    /** Reads the cache and starts one rate-limited request only while visible. */
    synchronized Tier tier(UUID uuid, boolean requestAllowed) {
        URI current = endpoint;
        if (current == null || uuid == null) return null;
        Entry entry = cache.get(uuid);
        if (entry != null
                && cacheTime - entry.fetchedAt < (entry.tier == null ? MISS_TTL : HIT_TTL)) {
            return entry.tier;
        }
        long now = clock.getAsLong();
        // No new fetch starts when the caller forbids it, when one is already in flight, or within
        // 500 ms of the last start.
        if (!requestAllowed || pending != null
                || (requested && now - lastRequest < REQUEST_INTERVAL)) {
            return null;
        }
        // An old worker that is shut down but still running blocks new work until it terminates.
        if (worker != null && worker.isShutdown() && !worker.isTerminated()) return null;
        if (worker == null || worker.isTerminated()) worker = workerFactory.get();
        try {
            // The lambda captures the endpoint read under the lock, so a later configure() cannot
            // redirect this fetch.
            pending = worker.submit(() -> fetch(current, uuid));
        } catch (RejectedExecutionException stopped) {
            return null;
        }
        // These fields are recorded only after the submit succeeds, so a rejected submit leaves no
        // pending subject or rate-limit mark.
        subject = uuid;
        lastRequest = now;
        requested = true;
        return null;
    }

    static URI parseEndpoint(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        try {
            URI parsed = URI.create(value.trim());
            String scheme = parsed.getScheme();
            if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    || parsed.getHost() == null
                    || parsed.getUserInfo() != null
                    || parsed.getRawQuery() != null
                    || parsed.getRawFragment() != null) {
                return null;
            }
            return parsed;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private Tier fetch(URI base, UUID uuid) {
        String text = base.toASCIIString();
        URI url = URI.create(
                text + (text.endsWith("/") ? "" : "/") + "profile/" + uuid);
        try {
            String body = transport.fetch(url);
            // The size limit is compared against the string's character count. Oversized or absent
            // bodies become null, which publish caches as a miss.
            return body == null || body.length() > MAX_RESPONSE_BYTES ? null
                    : parseTier(body);
        } catch (RuntimeException ignored) {
            return null;
        } catch (Json.ParseException ignored) {
            return null;
        }
    }

    /** Returns the highest tier among non-retired rankings, accepting only a real JSON boolean retired. */
    static Tier parseTier(String body) throws Json.ParseException {
        Object root;
        try {
            root = Json.parse(body);
        } catch (StackOverflowError malformed) {
            return null;
        }
        if (!(root instanceof Map)) return null;
        Object rankings = ((Map<?, ?>) root).get("rankings");
        if (!(rankings instanceof Map)) return null;
        Tier best = null;
        for (Object candidate : ((Map<?, ?>) rankings).values()) {
            if (!(candidate instanceof Map)) continue;
            Map<?, ?> data = (Map<?, ?>) candidate;
            if (!Boolean.FALSE.equals(data.get("retired"))) continue;
            int tier = wholeNumber(data.get("tier"));
            int position = wholeNumber(data.get("pos"));
            if (tier < 1 || tier > 5 || position < 0 || position > 1) continue;
            Tier found = TIERS[(tier - 1) * 2 + position];
            if (best == null || found.ordinal() < best.ordinal()) best = found;
        }
        return best;
    }

    /**
     * Returns -1 for non-numbers and fractional values, so 2.0 becomes 2 while 2.5 is rejected by
     * the range checks.
     */
    private static int wholeNumber(Object value) {
        if (!(value instanceof Number)) return -1;
        Number number = (Number) value;
        int integer = number.intValue();
        return number.doubleValue() == integer ? integer : -1;
    }

    /**
     * A null tier marks a cached miss, and fetchedAt is the publish stamp used for expiry.
     */
    private static final class Entry {
        final Tier tier;
        final long fetchedAt;

        Entry(Tier tier, long fetchedAt) {
            this.tier = tier;
            this.fetchedAt = fetchedAt;
        }
    }
}
