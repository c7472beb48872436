/*
 * Keeps one publication record per service and player, so that several workers for the same player
 * agree on who last published the badge. forPlayer returns the live coordinator from a weak
 * registry. visible records the caller as publisher before sending, and hidden and afterCooldown
 * let only that publisher, or anyone before a first publish, withdraw. Delayed withdrawals run on
 * one shared daemon thread and hold the coordinator's lock, so they never overlap a visible or
 * hidden call.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** One coordinator for publishing and withdrawing this player's badge on this service. */
public final class PresencePublication {
    /** Live coordinators, keyed by service and player. */
    private static final Map<List<?>, WeakReference<PresencePublication>> active = new WeakHashMap<>();

    public static synchronized PresencePublication forPlayer(URI service, UUID player) {
        List<?> key = Arrays.asList(service, player);
        WeakReference<PresencePublication> reference = active.get(key);
        PresencePublication found = reference == null ? null : reference.get();
        if (found == null) {
            found = new PresencePublication(key);
            // WeakHashMap keeps an existing equal key object on put, so the old entry is removed
            // first. The new coordinator's own list then becomes the weak key, and that list stays
            // strongly held for as long as the coordinator lives.
            active.remove(key);
            active.put(found.key, new WeakReference<>(found));
        }
        return found;
    }

    private static final ScheduledThreadPoolExecutor retries = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "Neutron badge withdrawal");
        thread.setDaemon(true);
        thread.setContextClassLoader(null);
        return thread;
    });

    static {
        // The single core thread ends after five idle seconds, so no thread is held between
        // withdrawals.
        retries.setKeepAliveTime(5, TimeUnit.SECONDS);
        retries.allowCoreThreadTimeOut(true);
    }

    private final List<?> key;
    /**
     * Owner passed to the last visible call; null until the first publish.
     */
    private Object publisher;

    private PresencePublication(List<?> key) {
        this.key = key;
    }

    public interface Heartbeat {
        void send() throws IOException;
    }

    /** Paces republication: a 3750 ms burst budget refilled by one credit every 1250 ms. */
    public static final class Pacer {
        public static final int COALESCE_MS = 100;
        private static final int REFILL_MS = 1250;
        private long nextCredit = -3750;

        public long published(long now) {
            // The credit clock never trails now by more than 3750 ms, so a burst of three
            // publishes passes at coalesce pace and later ones come one per 1250 ms. Calls at 0,
            // 100, 200 and 300 move nextCredit to -2500, -1250, 0 and 1250, and return 100, 200,
            // 300 and then 1250.
            nextCredit = Math.max(now - 3750, nextCredit) + REFILL_MS;
            return Math.max(now + COALESCE_MS, nextCredit);
        }
    }

    public synchronized void visible(Object owner, Heartbeat send) throws IOException {
        publisher = owner;
        send.send();
    }

    public synchronized void hidden(Object owner, Heartbeat send) throws IOException {
        // Only the current publisher, or anyone when none has published, may withdraw.
        if (publisher == null || publisher == owner) send.send();
    }

    /**
     * Retries withdrawal on the daemon executor, up to three attempts, for as long as the withdrawal
     * reports a further delay.
     */
    public void retryWithdrawal(Object owner, long delayMillis, LongSupplier withdrawal) {
        retryWithdrawal(owner, delayMillis, withdrawal, 3);
    }

    private void retryWithdrawal(Object owner, long delayMillis, LongSupplier withdrawal, int remaining) {
        afterCooldown(owner, delayMillis, () -> {
            long nextDelay = withdrawal.getAsLong();
            // remaining counts this attempt, so starting from 3 gives at most three runs, and a
            // zero or negative delay ends the chain early.
            if (remaining > 1 && nextDelay > 0) {
                retryWithdrawal(owner, nextDelay, withdrawal, remaining - 1);
            }
        });
    }

    /** Runs after the delay, and only if the owner is the current publisher or nobody has published. */
    public void afterCooldown(Object owner, long delayMillis, Runnable hide) {
        retries.schedule(() -> {
            synchronized (this) {
                if (publisher == null || publisher == owner) hide.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
