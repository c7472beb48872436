/*
 * Registers itself as the lookup behind a BadgePresence port and owns one PresenceWorker per
 * identity, run on a single daemon thread that ends when idle. tick reads the world generation and
 * local id from the port and passes them to update, which resolves the endpoint, picks the signing
 * account, and retires the worker whenever world, player, account or endpoint change. Port lookups
 * are answered only for the current generation and forward to the worker. All state is guarded by
 * the session's monitor, and close detaches from the port and shuts the executor down.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import neutron.bridge.BadgeSessions;
import neutron.core.portable.emotes.EmotePlayback;
import neutron.spi.port.BadgePresence;
import neutron.spi.port.LocalEmotes;

/** Connects the badge presence port to a background presence worker. */
public final class BadgeSession implements AutoCloseable, BadgePresence.Lookup {
    public static final String DEFAULT_SERVICE = "https://badges.example";

    @FunctionalInterface
    public interface Transport {
        Response post(URI endpoint, Map<String, String> headers, byte[] body) throws IOException;
    }

    /**
     * Plain holder of status, Retry-After text and body bytes; the array is stored as passed.
     */
    public static final class Response {
        private final int status;
        private final String retryAfter;
        private final byte[] body;
        public Response(int status, String retryAfter, byte[] body) {
            this.status = status; this.retryAfter = retryAfter; this.body = body;
        }
        int status() { return status; }
        String retryAfter() { return retryAfter; }
        byte[] body() { return body; }
    }

    private final Transport transport;
    /**
     * At most one thread, created on demand and allowed to end after five idle seconds; the
     * unbounded queue makes extra tasks wait instead of being rejected.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1,
        5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
        new ThreadFactory() {
            public Thread newThread(Runnable target) {
                Thread thread = new Thread(target, "Neutron badge session");
                // Worker threads carry no context class loader.
                thread.setContextClassLoader(null);
                thread.setDaemon(true);
                return thread;
            }
        });
    private BadgePresence port;
    private String configuredUrl;
    private URI endpoint;
    private BadgeSessions.Account signer;
    private UUID local;
    private long generation;
    private boolean closed, broadcast;
    private PresenceWorker worker;

    public BadgeSession(Transport transport) {
        this.transport = Objects.requireNonNull(transport, "transport");
    }

    public static BadgeSession attach(Transport transport, BadgePresence port) {
        BadgeSession session = new BadgeSession(transport);
        session.port = Objects.requireNonNull(port, "port");
        // If the port refuses the lookup, the new session is closed so its executor does not
        // linger, and the original failure is rethrown.
        try {
            port.setLookup(session);
            return session;
        } catch (RuntimeException | Error failure) {
            try {
                session.close();
            } catch (RuntimeException | Error closeFailure) {
                // The identity check avoids adding the failure as suppressed to itself, which
                // Throwable rejects.
                if (closeFailure != failure) failure.addSuppressed(closeFailure);
            }
            throw failure;
        }
    }

    public synchronized void tick(boolean badgeEnabled, String configuredUrl,
                                  boolean broadcast, Map<String, String> equipment) {
        if (closed) return;
        if (port == null) throw new IllegalStateException("Session has no badge presence port");
        // Disabling badges retires the worker at once; a failing port read retires it too before
        // rethrowing, so no worker keeps running for an unknown identity.
        if (!badgeEnabled) { retire(); return; }
        long observedGeneration;
        UUID observedLocal;
        try {
            observedGeneration = port.worldGeneration();
            observedLocal = port.localId();
        } catch (RuntimeException | Error failure) {
            retire(); throw failure;
        }
        update(observedGeneration, observedLocal, configuredUrl, broadcast, equipment);
    }

    public synchronized void update(long worldGeneration, UUID localId,
            String serviceUrl, boolean broadcast, Map<String,String> equipment) {
        if (closed) return;
        URI oldEndpoint = endpoint;
        // The endpoint is parsed only when the configured text changes; invalid text leaves it
        // null, and then no worker runs.
        if (!Objects.equals(configuredUrl, serviceUrl)) {
            configuredUrl = serviceUrl;
            endpoint = BadgeService.endpoint(serviceUrl);
        }
        BadgeSessions.Account account = BadgeSessions.current();
        if (account != null) {
            // Only an account matching the local player may sign requests.
            try {
                if (localId == null || !localId.equals(account.uuid())) account = null;
            } catch (RuntimeException malformed) {
                account = null;
            }
        }
        // Any change of world, local id, signer object or endpoint retires the old worker before
        // the new identity is recorded, so a worker is not kept for an earlier identity.
        if (BadgePolicy.identityChanged(worldGeneration, generation, localId, local,
                account, signer) || !Objects.equals(oldEndpoint, endpoint)) {
            retire();
            generation = worldGeneration;
            local = localId;
            signer = account;
        }
        this.broadcast = broadcast;
        if (local == null || endpoint == null) return;
        // A worker is created and submitted once per identity; later updates only adjust broadcast
        // and cosmetics on it.
        boolean wasEmpty = worker == null;
        if (wasEmpty) worker = new PresenceWorker(endpoint, signer, local, transport);
        try {
            // Withdraw first, then prepare the next outfit, and only then reveal.
            if (!broadcast) worker.setBroadcast(false);
            worker.setCosmetics(equipment);
            if (broadcast) worker.setBroadcast(true);
            if (wasEmpty) executor.execute(worker);
        } catch (RuntimeException | Error failure) {
            // A failure while configuring retires the worker so a half-configured one is not left
            // running.
            retire(); throw failure;
        }
    }

    @Override
    public synchronized String badge(long worldGeneration, UUID player,
                                     boolean featureEnabled) {
        // Returns null for another world generation or when policy hides the badge; otherwise the
        // worker is also asked to fetch it.
        if (worker == null || generation != worldGeneration
                || !BadgePolicy.visibleBadge(player, local, featureEnabled, broadcast))
            return null;
        worker.request(player);
        return worker.badge(player);
    }

    @Override
    public synchronized Map<String,String> cosmetics(long worldGeneration, UUID player) {
        // The local player is never given remote cosmetics through this path.
        if (worker == null || generation != worldGeneration || player == null
                || player.equals(local)) return Collections.emptyMap();
        worker.request(player);
        return worker.cosmetics(player);
    }

    synchronized void setEmote(EmotePlayback emote) {
        // Emotes are passed on only while broadcasting and while the port still reports this
        // session's generation and player.
        if (worker != null && broadcast && currentWorld()) worker.setEmote(emote);
    }

    private boolean currentWorld() {
        // Returns true with no port. Callers check for a worker first, and a worker exists only
        // while local is set, so local is not null here.
        return port == null || generation == port.worldGeneration()
            && local.equals(port.localId());
    }

    /** Samples the already rendered, validated remote service pulse. */
    @Override
    public synchronized LocalEmotes.Pose emotePose(long worldGeneration, UUID player) {
        if (worker == null || generation != worldGeneration
                || player == null || player.equals(local) || !currentWorld()) return null;
        EmotePlayback playback = worker.rendered(player);
        // The pose is sampled at the elapsed nanoseconds since playback start, e.g. 400 ms in
        // gives sample(400_000_000).
        long instant = System.nanoTime();
        return playback != null && playback.active(instant)
            ? playback.emote.sample(instant - playback.startNanos) : null;
    }

    private void retire() {
        signer = null;
        local = null;
        if (worker != null) {
            worker.close();
            // Removing the worker from the executor drops it if it is still queued and has not
            // started.
            executor.remove(worker);
            worker = null;
        }
    }

    @Override
    public synchronized void close() {
        // Marking closed first makes later tick and update calls return at once.
        closed = true;
        retire();
        executor.shutdown();
        if (port != null) {
            BadgePresence attached = port;
            port = null;
            try {
                attached.setLookup(null);
            } catch (RuntimeException | Error failure) {
                // Restoring the port lets a later close try to detach again.
                port = attached;
                throw failure;
            }
        }
    }
}
