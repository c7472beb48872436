/*
 * Drives the local player's badge presence from one background thread. run loops every 100 ms, or
 * sooner when a setter calls notifyAll, and each runDueWork pass may withdraw a stale publication,
 * publish a heartbeat, maintain the presence watch and fetch a lookup batch. Game-thread setters
 * only swap volatile state. generation is bumped on every broadcast toggle, so a pass can tell
 * that what it observed is out of date. Each network action has its own Schedule with doubling
 * backoff, and every Schedule also waits for the service-wide and watch cooldowns. Tokens come
 * from a challenge the account signs. On exit, the loop withdraws the badge and hands any
 * remaining retries to the shared PresencePublication executor.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import neutron.bridge.BadgeSessions;
import neutron.core.cosmetics.Catalog;
import neutron.core.portable.emotes.EmotePlayback;

/**
 * Runs badge presence publication, withdrawal and lookups off the game thread.
 */
final class PresenceWorker implements Runnable, AutoCloseable {
    private static final int SIGNING_COOLDOWN_MS = 5000;

    private final URI base;
    private final BadgeSessions.Account account;
    private final UUID localId;
    private final BadgeSession.Transport transport;
    private final BadgeLookup lookup;
    private final PresencePublication.Pacer pacer = new PresencePublication.Pacer();
    private final PresenceWatch watch;
    private final PresencePublication publication;
    /**
     * Identity this worker presents to the shared PresencePublication, so another worker for the
     * same player cannot withdraw this worker's badge.
     */
    private final Object publicationOwner = new Object();
    private final LongSupplier nanoTime;
    /**
     * Clock reading at construction; now() and every ready time count milliseconds from this
     * point.
     */
    private final long origin;

    private volatile PresenceEmote localEmote;
    private volatile Map<String, String> equipment = Collections.emptyMap();
    /**
     * Equipment sent in the last accepted heartbeat. Null means nothing is published in the
     * current state, which skips change pacing and forces a full publish.
     */
    private Map<String, String> publishedEquipment;
    private PresenceEmote publishedEmote;
    private long changeReady;
    private volatile boolean broadcast;
    private volatile boolean closed;
    private boolean extended;
    private volatile boolean renderedLookups;
    private volatile boolean legacyLookup;
    private volatile long generation;
    /**
     * now() value before which no new challenge may be requested.
     */
    private long nextChallenge;

    private String token;
    private long expiresAt;
    private long renewAt;
    /**
     * Set before any heartbeat is sent and cleared only by a withdrawal, so it is true whenever
     * the service might still show the badge.
     */
    private boolean mayBeVisible;
    private long renewalMillis;
    /**
     * Generation in which the token was obtained; publish refuses a token from any other
     * generation.
     */
    private long tokenGeneration;
    private final Schedule presence = new Schedule();
    private final Schedule batches = new Schedule();
    private final Schedule withdrawal = new Schedule();
    private long serviceReady;
    private boolean withdrawing;
    private Thread thread;

    PresenceWorker(URI base, BadgeSessions.Account account, UUID localId, BadgeSession.Transport transport) {
        this(base, account, localId, transport, System::nanoTime);
    }

    PresenceWorker(URI base, BadgeSessions.Account account, UUID localId, BadgeSession.Transport transport,
            LongSupplier nanoTime) {
        this.nanoTime = nanoTime;
        this.lookup = new BadgeLookup(nanoTime);
        this.origin = nanoTime.getAsLong();
        this.base = base;
        this.account = account;
        this.localId = localId;
        this.publication = PresencePublication.forPlayer(base, localId);
        this.transport = transport;
        this.watch = new PresenceWatch(base, transport, lookup, nanoTime);
    }

    public synchronized void setEmote(EmotePlayback playback) {
        if (closed || !broadcast) return;
        localEmote = playback == null ? null : new PresenceEmote(UUID.randomUUID(), playback);
        notifyAll();
    }

    public synchronized EmotePlayback rendered(UUID id) {
        if (closed || id == null) return null;
        watch.seen(id);
        renderedLookups = true;
        return lookup.rendered(id, !legacyLookup);
    }

    public synchronized void setBroadcast(boolean enabled) {
        if (broadcast == enabled || closed) return;
        // After the bump, wants() fails for any pass that observed the old value, so in-flight
        // publish work stops at its next check.
        generation++;
        broadcast = enabled;
        if (!enabled) localEmote = null;
        notifyAll();
    }

    public synchronized void setCosmetics(Map<String, String> values) {
        if (closed) return;
        Map<String, String> bundled = BadgeEquipment.bundledEquipment(values);
        if (equipment.equals(bundled)) return;
        equipment = bundled;
        notifyAll();
    }

    public Map<String, String> cosmetics(UUID id) { return closed ? Collections.emptyMap() : lookup.cosmetics(id); }

    public synchronized void request(UUID id) { if (!closed && base != null) { if (id != null && !id.equals(localId)) watch.seen(id); lookup.request(id); } }

    public String badge(UUID id) {
        return closed ? null : lookup.badge(id);
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true; watch.close();
        lookup.clear();
        // Don't interrupt a withdrawal that is in progress.
        if (thread != null && !withdrawing) thread.interrupt();
        notifyAll();
    }

    @Override
    public void run() {
        synchronized (this) {
            if (closed) return;
            thread = Thread.currentThread();
        }
        try {
            while (!closed) {
                long observed = runDueWork();
                synchronized (this) {
                    // If generation moved during the pass, the loop runs again at once instead of
                    // waiting.
                    if (closed || generation != observed) continue;
                    wait(100L);
                }
            }
        } catch (InterruptedException e) {
            // withdrawing stops close() from interrupting the withdrawal below, and the pending
            // interrupt flag is cleared first.
            synchronized (this) { withdrawing = true; Thread.interrupted(); }
            // Withdraws at once when no cooldown blocks it. Any delay that remains, before or
            // after that attempt, is handed to up to three retries on the shared executor, each
            // running hide and reporting the next delay.
            long delay = withdrawalDelay(); if (delay <= 0) { hide(); delay = withdrawalDelay(); } if (delay > 0) publication.retryWithdrawal(publicationOwner, delay, () -> { hide(); return withdrawalDelay(); });
            synchronized (this) { thread = null; return; }
        } catch (Throwable e) {
            synchronized (this) { withdrawing = true; Thread.interrupted(); }
            long delay = withdrawalDelay(); if (delay <= 0) { hide(); delay = withdrawalDelay(); } if (delay > 0) publication.retryWithdrawal(publicationOwner, delay, () -> { hide(); return withdrawalDelay(); });
            synchronized (this) { thread = null; }
            // The same withdrawal runs before an unexpected error is rethrown.
            throw e;
        }
        synchronized (this) { withdrawing = true; Thread.interrupted(); }
        long delay = withdrawalDelay(); if (delay <= 0) { hide(); delay = withdrawalDelay(); } if (delay > 0) publication.retryWithdrawal(publicationOwner, delay, () -> { hide(); return withdrawalDelay(); });
        synchronized (this) { thread = null; }
    }

    /** Runs one pass of due work and returns the generation it observed. */
    long runDueWork() {
        long observed = generation;
        if (closed) return observed;
        // Mark the withdrawal as in progress so that close() does not interrupt it.
        if (needsWithdrawal(observed) && ready(withdrawal)) {
            synchronized (this) { if (closed) return observed; withdrawing = true; }
            try {
                hide();
            } finally {
                synchronized (this) { withdrawing = false; }
            }
            // With no token left, publishing may start again right away.
            if (token == null) presence.success(now(), 0);
        }
        if (publishedEquipment != null && (!publishedEquipment.equals(equipment) || extended && publishedEmote != localEmote)) {
            // Changed equipment, or a different emote object under extended presence, pulls the
            // next publish forward to the pacer's time, never later than the existing schedule.
            // For example, a renewal due at 20000 with changeReady 1250 becomes 1250.
            presence.ready = Math.min(presence.ready, changeReady);
        }
        if (BadgePolicy.shouldPublish(broadcast, account != null, needsWithdrawal(observed))
                && ready(presence)) publish(observed);
        watch.maintain();
        if (!closed && ready(batches)) fetchBatch();
        return observed;
    }

    private boolean needsWithdrawal(long observed) {
        return BadgePolicy.needsWithdrawal(mayBeVisible, token != null, tokenGeneration, observed);
    }

    private long withdrawalDelay() {
        // Zero when nothing can be showing. Otherwise it is the milliseconds until the latest of
        // the watch cooldown, the service cooldown and the withdrawal schedule, and it goes
        // negative once all three have passed.
        return !mayBeVisible && token == null ? 0
                : Math.max(watch.serviceReady(origin), Math.max(serviceReady, withdrawal.ready)) - now();
    }

    private long now() { return TimeUnit.NANOSECONDS.toMillis(nanoTime.getAsLong() - origin); }

    private boolean ready(Schedule schedule) {
        // A schedule is due only after its own ready time and both shared cooldowns.
        return now() >= Math.max(watch.serviceReady(origin), Math.max(serviceReady, schedule.ready));
    }

    private boolean wants(long observed) { return !closed && broadcast && generation == observed; }

    private boolean currentAccount() {
        return account != null && BadgeSessions.current() == account && localId.equals(account.uuid());
    }

    private Map<?, ?> post(String path, Map<String, ?> body, String bearer) throws IOException {
        return BadgeService.post(transport, base.resolve("v1/" + path), body, bearer);
    }

    private boolean authenticate(long observed, boolean allowDisabledPublication) throws IOException {
        if (!currentAccount()) return false;
        if (now() < nextChallenge) {
            (allowDisabledPublication ? withdrawal : presence).ready = nextChallenge;
            return false;
        }
        String name = account.name();
        UUID uuid = account.uuid();
        if (!localId.equals(uuid) || name == null || !name.matches("[A-Za-z0-9_]{1,16}")) {
            throw new IOException("Invalid badge account");
        }
        // The account and, when publishing, the broadcast generation are checked again around each
        // network step, because either can change while a request is in flight.
        if (!currentAccount() || !allowDisabledPublication && !wants(observed)) return false;
        // Set before the request, so a failed challenge still blocks the next one for 5 s.
        nextChallenge = now() + SIGNING_COOLDOWN_MS;
        Map<?, ?> challenge = post("challenge", fields("name", name, "uuid", uuid.toString()), null);
        String id = string(challenge.get("serverId"));
        long challengeExpires = expiry(challenge);
        if (!BadgeService.validChallenge(id) || challengeExpires <= epochSeconds()) {
            throw new IOException("Invalid badge challenge");
        }
        if (!currentAccount() || !allowDisabledPublication && !wants(observed)) return false;
        account.joinBadgeChallenge(id);
        if (!currentAccount() || !allowDisabledPublication && !wants(observed)) return false;
        if (challengeExpires <= epochSeconds()) throw new IOException("Badge challenge expired while signing");
        Map<?, ?> session = post("auth", fields("name", name, "serverId", id), null);
        String candidate = string(session.get("token"));
        long expiresMillis = TimeUnit.SECONDS.toMillis(expiry(session));
        long wallTime = System.currentTimeMillis();
        if (!candidate.matches("[A-Za-z0-9._~+/=-]{1,512}") || expiresMillis <= wallTime) {
            throw new IOException("Invalid badge session");
        }
        long lifetime = expiresMillis - wallTime;
        // The server's wall-clock expiry becomes a lifetime added to now(), so later timing
        // follows the monotonic clock.
        expiresAt = now() + lifetime;
        // Renewal falls 5 s before expiry, or halfway for short lifetimes. A lifetime of 60000 ms
        // renews 55000 ms ahead; one of 4000 ms renews 2000 ms ahead.
        renewAt = expiresAt - Math.min(5000L, lifetime / 2);
        extended = Boolean.TRUE.equals(session.get("emotePresence"));
        renewalMillis = BadgeService.renewalMillis(session);
        tokenGeneration = observed;
        token = candidate;
        return true;
    }

    private void publish(long observed) {
        try {
            // Authenticates again when there is no token or renewal is due; a false return skips
            // this pass.
            if ((token == null || now() >= renewAt) && !authenticate(observed, false)) return;
            // A token from before a broadcast toggle never publishes, because its generation
            // differs from the one this pass observed.
            if (!wants(observed) || !currentAccount() || tokenGeneration != observed) return;
            Map<String, String> snapshot = equipment;
            Map<String, Object> heartbeat = new HashMap<>();
            heartbeat.put("visible", true);
            // Services without extended presence receive the legacy form of the equipment.
            heartbeat.put("cosmetics", extended ? snapshot : Catalog.legacyEquipment(snapshot));
            PresenceEmote playback = localEmote;
            if (extended && playback != null) {
                Map<String, Object> wire = playback.wire(nanoTime.getAsLong());
                if (wire != null) heartbeat.put("emote", wire);
            }
            // Set before sending: the request may be accepted even if its response is lost.
            mayBeVisible = true;
            try {
                publication.visible(publicationOwner, () -> post("heartbeat", heartbeat, token));
            } catch (BadgeService.Failure rejected) {
                // Only a 400 or 422 to an extended heartbeat triggers the fallback. extended is
                // turned off for this token, and the heartbeat is resent once in legacy form
                // without the emote.
                if (!extended || rejected.status != 400 && rejected.status != 422) throw rejected;
                extended = false;
                if (!wants(observed) || !currentAccount()) return;
                heartbeat.remove("emote");
                heartbeat.put("cosmetics", Catalog.legacyEquipment(snapshot));
                publication.visible(publicationOwner, () -> post("heartbeat", heartbeat, token));
            }
            // After the first successful heartbeat, drop any cached miss for the local player.
            if (publishedEquipment == null) lookup.invalidateMiss(localId);
            publishedEmote = playback;
            changeReady = pacer.published(now());
            publishedEquipment = snapshot;
            // The next heartbeat comes after renewalMillis, or sooner at renewAt if the token must
            // be renewed first.
            presence.success(now(), renewalMillis);
            presence.ready = Math.min(presence.ready, renewAt);
        } catch (IOException | RuntimeException failure) {
            // A 401 drops the token, so the next attempt starts with a new challenge.
            if (failure instanceof BadgeService.Failure && ((BadgeService.Failure) failure).status == 401) token = null;
            publishedEquipment = null; // Forces a full republish on the next attempt.
            failed(presence, failure);
        }
    }

    private void hide() {
        // Cleared first, so any later publish sends everything.
        publishedEquipment = null;
        if (token == null && !mayBeVisible) return;
        try {
            // A missing or expired token is replaced only while the badge may still be showing.
            // That authentication is allowed with broadcasting off and keeps the token's
            // generation.
            if (token == null || now() >= expiresAt) {
                if (!mayBeVisible) { token = null; return; }
                if (!authenticate(tokenGeneration, true)) return;
            }
            // publication.hidden sends only when this worker is the current publisher or nobody
            // has published, and the state below is cleared either way.
            publication.hidden(publicationOwner, () -> post("heartbeat", Collections.singletonMap("visible", false), token));
            token = null;
            mayBeVisible = false;
            withdrawal.success(now(), 0);
        } catch (IOException | RuntimeException failure) {
            if (failure instanceof BadgeService.Failure && ((BadgeService.Failure) failure).status == 401) token = null;
            failed(withdrawal, failure);
        }
    }

    private void fetchBatch() {
        List<UUID> ids = lookup.nextBatch();
        if (ids.isEmpty()) return;
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("uuids", ids);
            request.put("includeCosmetics", true);
            // Emotes are requested only once rendered() has been called, and only until the
            // service rejects the option.
            boolean emotes = renderedLookups && !legacyLookup;
            if (emotes) request.put("includeEmotes", true);
            long sent = nanoTime.getAsLong();
            Map<?, ?> response;
            try {
                response = post("lookup", request, null);
            } catch (BadgeService.Failure rejected) {
                if (!emotes || rejected.status != 400 && rejected.status != 422) throw rejected;
                // The downgrade is permanent for this worker: rendered() and later lookups stop
                // asking for emotes.
                legacyLookup = true;
                request.remove("includeEmotes");
                response = post("lookup", request, null);
            }
            lookup.completeWire(ids, response, emotes && !legacyLookup, sent);
            // Each successful lookup reports whether the watch endpoint exists, which turns the
            // watch on or off.
            watch.capability(Boolean.TRUE.equals(response.get("presenceWatch")));
            batches.success(now(), 1000L);
        } catch (IOException | RuntimeException failure) {
            lookup.retry(ids);
            failed(batches, failure);
        }
    }

    private void failed(Schedule schedule, Exception failure) {
        long time = now();
        schedule.ready = time + schedule.retry;
        // For example, a first failure at 1000 with a 10 s cooldown sets ready to max(3000, 11000)
        // = 11000, and the next retry step becomes 4000.
        schedule.retry = Math.min(60000L, schedule.retry * 2);
        if (failure instanceof BadgeService.Failure) {
            BadgeService.Failure response = (BadgeService.Failure) failure;
            long deadline = time + TimeUnit.SECONDS.toMillis(response.cooldownSeconds);
            schedule.ready = Math.max(schedule.ready, deadline);
            // Rate limiting or unavailability delays every schedule and the watch, not just the
            // one that failed.
            if (response.status == 429 || response.status == 503) {
                watch.defer(response.cooldownSeconds); serviceReady = Math.max(serviceReady, deadline);
            }
        }
    }

    private static Map<String, String> fields(String first, String a, String second, String b) {
        Map<String, String> result = new HashMap<>();
        result.put(first, a);
        result.put(second, b);
        return result;
    }

    private static long epochSeconds() { return System.currentTimeMillis() / 1000; }

    private static long expiry(Map<?, ?> object) throws IOException {
        Object value = object.get("expires");
        if (!(value instanceof Number)) throw new IOException("Missing expiry");
        double seconds = ((Number) value).doubleValue();
        // Only finite whole numbers pass, so 1.5 or NaN is rejected instead of truncated.
        if (!Double.isFinite(seconds) || seconds != Math.rint(seconds)) throw new IOException("Invalid expiry");
        return ((Number) value).longValue();
    }

    private static String string(Object value) throws IOException {
        if (!(value instanceof String)) throw new IOException("Expected a string");
        return (String) value;
    }

    private static final class Schedule {
        long ready;
        /**
         * Backoff applied on the next failure; it starts at 2 s, and success resets it.
         */
        long retry = 2000L;

        void success(long now, long interval) { ready = now + interval; retry = 2000L; }
    }
}
