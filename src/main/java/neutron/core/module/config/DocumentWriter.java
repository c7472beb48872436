/*
 * Hands snapshots of a settings document to a Sink on one background thread, collapsing bursts of
 * changes into a single write. request deep-copies the document, sets the quiet deadline and
 * starts a daemon worker if none is running. drain waits out the window, writes the newest
 * snapshot, and repeats until no newer one arrived during the write. Every shared field is guarded
 * by the instance monitor, and flush waits on that monitor for the worker to finish.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Serialises durable saves behind a short quiet window, retaining only the newest snapshot. */
public final class DocumentWriter {
    public interface Sink { void write(Map<String, Object> document) throws IOException; }

    private final Sink sink;
    private final Path target;
    /**
     * The newest requested snapshot; drain compares it by reference to detect a request made
     * during a write.
     */
    private Map<String, Object> latest;
    private boolean running;
    /**
     * A System.nanoTime deadline; 0 means write without waiting.
     */
    private long quietUntil;
    /**
     * The failure of the most recent completed write; a later request clears it, and flush
     * rethrows it.
     */
    private IOException error;

    public DocumentWriter(Sink sink) { this(null, sink); }

    /** A file-backed writer delays non-immediate saves briefly to coalesce changes. */
    DocumentWriter(Path target, Sink sink) {
        this.target = target;
        this.sink = sink;
    }

    public void request(Map<String, Object> document) {
        request(document, false);
    }

    /**
     * Coalesces concurrent changes. In file-backed mode a non-immediate request opens a short
     * quiet window; each newer snapshot extends it, up to a fixed limit per write.
     * {@link #flush()} closes the window and waits for a successful save or its error.
     */
    public synchronized void request(Map<String, Object> document, boolean immediate) {
        // A duplicate is dropped only when it is non-immediate, equal to the pending snapshot and
        // there is no earlier failure to retry; an immediate request is always queued.
        if (!immediate && error == null && document.equals(latest)) return;
        latest = copyMap(document);
        error = null;
        // Without a target, or for an immediate request, the worker writes at once; otherwise each
        // request pushes the deadline to 100 ms from now.
        quietUntil = target == null || immediate ? 0
                : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(100);
        notifyAll();
        // running is set under the lock before the thread starts, so at most one worker exists; an
        // active worker is only woken.
        if (running) return;
        Thread worker = new Thread(this::drain, "Neutron preferences");
        worker.setDaemon(true);
        running = true;
        worker.start();
    }

    private void drain() {
        boolean reportedContention = false;
        while (true) {
            Map<String, Object> snapshot;
            IOException attempted;
            synchronized (this) {
                // The 500 ms cap starts when a round begins waiting. With requests arriving every
                // 50 ms, each one extends quietUntil, yet the write still starts after about 500
                // ms.
                long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(500);
                while (quietUntil != 0) {
                    long delay = Math.min(quietUntil, deadline) - System.nanoTime();
                    if (delay <= 0) break;
                    try { TimeUnit.NANOSECONDS.timedWait(this, delay); }
                    catch (InterruptedException ignored) { Thread.currentThread().interrupt(); break; }
                }
                snapshot = latest;
                attempted = null;
            }
            try {
                sink.write(snapshot);
                reportedContention = false;
            } catch (DocumentFiles.LockTimeout busy) {
                // Only the first of a run of consecutive lock timeouts is logged; the loop then
                // retries with the latest snapshot.
                if (!reportedContention) {
                    ConfigDiagnostics.log(busy.getMessage() + ". Retrying queued preferences.");
                }
                reportedContention = true;
                continue;
            } catch (IOException | RuntimeException | LinkageError failure) {
                attempted = new IOException("Could not publish preferences", failure);
                ConfigDiagnostics.failure("publish preferences", target, failure);
            }
            synchronized (this) {
                // A newer request during the write sends the worker around again, and the result
                // for the older snapshot is not recorded.
                if (latest != snapshot) continue;
                error = attempted;
                running = false;
                notifyAll();
                return;
            }
        }
    }

    public synchronized void flush() throws IOException {
        quietUntil = 0;
        notifyAll();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        // With no worker running the loop is skipped, and only a stored error is thrown.
        while (running) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                String message = "Timed out flushing preferences. The save is still queued.";
                ConfigDiagnostics.log(message);
                // The worker keeps running after the timeout, so the queued snapshot may still be
                // written later.
                throw new IOException(message);
            }
            try { TimeUnit.NANOSECONDS.timedWait(this, remaining); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted saving preferences", interrupted);
            }
        }
        if (error != null) throw error;
    }

    // Deep-copies maps and lists so callers cannot mutate the pending write afterward.
    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyMap(Map<String, Object> source) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : source.entrySet()) result.put(e.getKey(), copy(e.getValue()));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        // Only maps and lists are copied; other values, such as strings and numbers, stay shared
        // with the caller.
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> out = new ArrayList<Object>(((List<?>) value).size());
            for (Object v : (List<?>) value) out.add(copy(v));
            return out;
        }
        return value;
    }
}
