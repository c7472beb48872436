/*
 * Caches parsed stats per player and runs at most one fetch at a time on a daemon thread, applying
 * each finished result only inside tick, under the lock. request snapshots the token and fetcher,
 * marks the call pending and spaces requests. tick later stores stats for two hours or a miss for
 * five minutes, and delays the next request by at least three seconds or the returned backoff. A
 * changed token or invalidate clears the cache and discards any running fetch's result. Times are
 * nanoTime values compared by subtraction so wraparound does not break expiry.
 */
package neutron.core.features.hypixelstats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Single-flight, cache-first lookup. Transport is the only operation performed off-thread. */
public final class HypixelStatsLookup {
	public interface Fetcher {
		HypixelStatsApi.Result fetch(UUID id, String token);
	}

	private static final long REQUEST_INTERVAL = TimeUnit.SECONDS.toNanos(3L);
	private static final long STATS_TTL = TimeUnit.HOURS.toNanos(2L);
	private static final long MISSING_TTL = TimeUnit.MINUTES.toNanos(5L);
	private static final int MAX_ENTRIES = 1024;

	private final Fetcher fetcher;
	/**
	 * Access-ordered, so reads refresh recency and the least recently used entry is evicted past
	 * 1024.
	 */
	private final Map<UUID, CacheEntry> cache = new LinkedHashMap<UUID, CacheEntry>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<UUID, CacheEntry> eldest) {
			return size() > MAX_ENTRIES;
		}
	};
	private String token = "";
	private long tick;
	private long nextRequestAt;
	private Request pending;

	public HypixelStatsLookup(Fetcher fetcher) {
		this.fetcher = fetcher;
		// The first request is allowed once a tick reports a time at or after construction.
		nextRequestAt = System.nanoTime();
	}

	public synchronized void invalidate() {
		cache.clear();
		token = "";
		// The running fetch still finishes, but tick will not cache its result.
		if (pending != null) pending.discarded = true;
	}

	public synchronized void tick(String token, long now) {
		if (!this.token.equals(token)) {
			invalidate();
			this.token = token;
		}
		tick = now;
		// A discarded result still sets the next request time below.
		if (pending == null || pending.result == null) return;
		HypixelStatsApi.Result result = pending.result;
		if (!pending.discarded)
			cache.put(pending.id, new CacheEntry(result.stats,
					now + (result.stats == null ? MISSING_TTL : STATS_TTL)));
		nextRequestAt = now + Math.max(REQUEST_INTERVAL, result.backoffNanos);
		pending = null;
	}

	public synchronized boolean hasReadings() {
		return !cache.isEmpty();
	}

	public synchronized HypixelStatsApi.Stats cached(UUID id) {
		CacheEntry entry = cache.get(id);
		// Expired entries stay in the map but read as null, as does a cached miss.
		return entry != null && tick - entry.expiresAt < 0L ? entry.stats : null;
	}

	public synchronized boolean canRequest() {
		return !token.isEmpty() && pending == null && tick - nextRequestAt >= 0L;
	}

	public synchronized void request(UUID id) {
		if (!canRequest()) return;
		CacheEntry cached = cache.get(id);
		// Skips players whose entry, including a cached miss, has not expired.
		if (cached != null && tick - cached.expiresAt < 0L) return;
		Request request = new Request(id);
		String expected = token;
		Fetcher worker = fetcher;
		// Set before the thread starts, so a failed start still delays retries.
		nextRequestAt = tick + REQUEST_INTERVAL;
		pending = request;
		try {
			Thread thread = new Thread(() -> request.run(worker, expected), "Neutron Hypixel Stats");
			thread.setDaemon(true);
			thread.setContextClassLoader(null);
			thread.start();
		} catch (SecurityException ignored) {
			// A thread that never started would otherwise leave pending set and block every later
			// request.
			pending = null;
		}
	}

	private static final class Request {
		final UUID id;
		volatile HypixelStatsApi.Result result;
		volatile boolean discarded;

		Request(UUID id) {
			this.id = id;
		}

		void run(Fetcher fetcher, String token) {
			// Failures or a discarded request leave MISSING, and finally always publishes a result
			// so tick can release the pending slot.
			HypixelStatsApi.Result value = HypixelStatsApi.Result.MISSING;
			try {
				if (!discarded) value = fetcher.fetch(id, token);
			} catch (RuntimeException ignored) {
			} catch (LinkageError ignored) {
			} finally {
				result = value;
			}
		}
	}

	private static final class CacheEntry {
		final HypixelStatsApi.Stats stats;
		final long expiresAt;

		CacheEntry(HypixelStatsApi.Stats stats, long expiresAt) {
			this.stats = stats;
			this.expiresAt = expiresAt;
		}
	}
}
