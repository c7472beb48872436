/*
 * Serves hosted cosmetic paths from a tab-separated manifest that maps each path to a SHA-256 hash
 * and byte size, and falls back to bundled class-loader resources for paths it does not list. A
 * lookup either answers from the in-memory map or schedules a background load and throws the
 * shared Pending exception so the caller retries later. The load tries the disk blob named by the
 * hash, then the HTTP service, checks length and digest, writes the disk copy and fills memory. A
 * generation counter, bumped when the service origin changes, makes work begun under an older
 * origin drop its results. The instance started last is published in a static field for the static
 * entry points.
 */
package neutron.core.cosmetics;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import neutron.boot.CacheFile;
import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;

/**
 * Lazily fetched cosmetic assets, verified by SHA-256 against a bundled manifest. Assets are kept in a
 * memory cache and a disk cache, and at most two workers fetch them.
 */
public final class CosmeticAssets implements AutoCloseable {
    /**
     * Lowercase hex of 64 characters; the same pattern validates manifest hashes and selects which
     * directory entries disk trimming may delete.
     */
    private static final Pattern BLOB_NAME = Pattern.compile("[0-9a-f]{64}");
    /** Disk cache size above which the least recently touched blobs are removed. */
    static final long DISK_LIMIT = 192L * 1024 * 1024;
    /**
     * Byte budget for the memory map, tracked by resident; going over it evicts the least recently
     * accessed entries.
     */
    private static final int MEMORY_LIMIT = 24 * 1024 * 1024;
    /**
     * Instance used by the static lookups; set by start and cleared only by that same instance's
     * close.
     */
    private static volatile CosmeticAssets current;

    private final Path directory;
    private final HttpTransport http = new HttpTransport();
    /**
     * Keyed by the manifest path with a leading slash added; paths that share a hash share one
     * Entry, so their load state and backoff are shared too.
     */
    private final Map<String, Entry> paths = new HashMap<>();
    /**
     * Access-ordered, so get and put move a hash to the end and iteration starts at the least
     * recently used bytes; guarded by this object's monitor together with resident.
     */
    private final LinkedHashMap<String, byte[]> memory = new LinkedHashMap<>(32, 0.75f, true);
    private int resident;
    private boolean diskFailureLogged;
    private final ExecutorService workers;
    private final CacheTouch touch;
    /**
     * When null, any load that misses the disk cache fails and goes into backoff.
     */
    private URI base = BadgeService.endpoint("https://cosmetics.example");
    /**
     * Volatile so workers can compare it outside the lock before doing disk or network work.
     */
    private volatile long generation;

    /**
     * Two threads and a queue of 32 bound the work; a full queue makes execute throw
     * RejectedExecutionException, which request treats as try again later. Idle core threads exit
     * after 5 seconds, and daemon threads do not keep the JVM running.
     */
    private static ThreadPoolExecutor newWorkers() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 5L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), task -> {
                Thread thread = new Thread(task, "Neutron cosmetic assets");
                thread.setDaemon(true);
                thread.setContextClassLoader(null);
                return thread;
            });
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    interface CacheTouch { void update(Path file) throws IOException; }
    /**
     * Per-hash load state whose mutable fields are guarded by the instance monitor: active marks a
     * scheduled or running load, failures and retryAfter drive backoff, and generation records
     * which origin the state belongs to.
     */
    private static final class Entry {
        final String hash;
        final int size;
        long generation;
        boolean active;
        long retryAfter;
        int failures;
        Entry(String hash, int size) { this.hash = hash; this.size = size; }
    }

    /**
     * One shared instance is thrown, and fillInStackTrace returns without recording a stack, so
     * throwing it on every miss costs little.
     */
    public static final class Pending extends IOException {
        private static final Pending INSTANCE = new Pending();
        private Pending() { super("Cosmetic asset unavailable"); }
        public synchronized Throwable fillInStackTrace() { return this; }
    }

    private CosmeticAssets(Path directory, InputStream manifest, ExecutorService workers, CacheTouch touch) throws IOException {
        this.workers = workers;
        this.touch = touch;
        this.directory = directory;
        Map<String, Entry> hashes = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(manifest, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] row = line.split("\t");
                if (row.length != 3 || !BLOB_NAME.matcher(row[1]).matches())
                    throw new IOException("Invalid cosmetic manifest");
                // A non-numeric size throws NumberFormatException, which start catches as a
                // RuntimeException.
                int size = Integer.parseInt(row[2]);
                // Sizes range from 1 byte to 8 MiB, which keeps every single asset below
                // MEMORY_LIMIT.
                if (size <= 0 || size > 8 * 1024 * 1024) throw new IOException("Invalid cosmetic size");
                // A repeated hash reuses the first Entry, including the size from its first row.
                Entry entry = hashes.computeIfAbsent(row[1], hash -> new Entry(hash, size));
                // A repeated path replaces the earlier mapping.
                paths.put("/" + row[0], entry);
            }
        }
    }

    /**
     * The touch sets only the last-modified time of the blob itself, without following links; that
     * is the age trimDisk sorts by.
     */
    public static AutoCloseable start(Path directory) throws IOException {
        return start(directory, newWorkers(),
                file -> Files.getFileAttributeView(file, BasicFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                        .setTimes(FileTime.fromMillis(System.currentTimeMillis()), null, null));
    }

    static AutoCloseable start(Path directory, ExecutorService workers, CacheTouch touch) throws IOException {
        return start(directory, CosmeticAssets.class.getResourceAsStream("/cosmetics/assets.tsv"), workers, touch);
    }

    static AutoCloseable start(Path directory, InputStream manifest, ExecutorService workers, CacheTouch touch) throws IOException {
        // Without a bundled manifest no instance is published and the pool is shut down; the
        // returned closeable does nothing, and open then serves bundled resources only.
        if (manifest == null) {
            workers.shutdownNow();
            return () -> { };
        }
        final CosmeticAssets source;
        try { source = new CosmeticAssets(directory, manifest, workers, touch); }
        catch (IOException | RuntimeException invalid) { workers.shutdownNow(); throw invalid; }
        // Replaces any earlier instance without closing it.
        current = source;
        return source;
    }

    public static void service(String url) {
        CosmeticAssets source = current;
        if (source != null) source.setService(BadgeService.endpoint(url));
    }

    /**
     * Only a real change bumps the generation, so repeating the same URL keeps in-flight loads and
     * backoff state.
     */
    private synchronized void setService(URI origin) {
        if (!Objects.equals(base, origin)) {
            base = origin;
            generation++;
        }
    }

    /** Manifest hash of a hosted asset path, or null if the path is unknown or no source is running. */
    static String digest(String path) {
        CosmeticAssets source = current;
        Entry entry = source == null ? null : source.paths.get(path);
        return entry == null ? null : entry.hash;
    }

    public static InputStream open(String path) throws IOException {
        // Relative paths are resolved against this class. Absolute paths may be hosted cosmetic assets;
        // anything else is loaded from the bundled class loader.
        if (!path.startsWith("/")) return CosmeticAssets.class.getResourceAsStream(path);
        return open(path, CosmeticAssets.class.getClassLoader());
    }

    public static InputStream open(String path, ClassLoader bundled) throws IOException {
        CosmeticAssets source = current;
        if (source != null && source.paths.containsKey(path))
            return source.request(source.paths.get(path));
        return bundled.getResourceAsStream(path.substring(1));
    }

    /**
     * Returns a fresh stream over the cached array on a memory hit. Otherwise it resets state left
     * from an older generation, submits a load if none is active and any backoff has elapsed, and
     * always ends by throwing Pending.
     */
    private synchronized InputStream request(Entry entry) throws Pending {
        byte[] data = memory.get(entry.hash);
        if (data != null) return new ByteArrayInputStream(data);
        if (entry.generation != generation) {
            entry.generation = generation;
            entry.active = false;
            entry.failures = 0;
        }
        // The subtraction compares nanoTime values in a way that tolerates wraparound; with no
        // failures retryAfter is stale and is ignored.
        if (!entry.active && (entry.failures == 0 || System.nanoTime() - entry.retryAfter >= 0)) {
            entry.active = true;
            try {
                // Origin and generation are read together under the lock so the worker acts on a
                // matching pair.
                URI origin = base;
                long requestedGeneration = generation;
                workers.execute(() -> load(entry, origin, requestedGeneration));
            } catch (RejectedExecutionException busy) {
                // Clearing active lets the next request try to submit again.
                entry.active = false;
            }
        }
        throw Pending.INSTANCE;
    }

    /**
     * Runs on a worker thread, doing disk and network I/O outside the lock and taking it only to
     * publish data, record a failure or clear active. Each of those steps is skipped once the
     * generation has moved on, because request has already reset the entry for the new origin.
     */
    private void load(Entry entry, URI origin, long requestedGeneration) {
        try {
            if (requestedGeneration != generation) return;
            Path file = directory.resolve(entry.hash);
            byte[] data = null;
            try {
                // A disk blob is used only with the manifest length and digest; a bad or
                // unreadable copy falls through to download, and disk errors are logged once
                // without failing the load.
                byte[] cached = CacheFile.read(file, entry.size);
                if (cached != null && verified(cached, entry)) {
                    data = cached;
                    // Refreshing the timestamp marks the blob as recently used for trimDisk.
                    touch.update(file);
                }
            } catch (IOException | RuntimeException unavailable) {
                logDiskFailure();
            }
            if (data == null) {
                if (requestedGeneration != generation) return;
                if (origin == null) throw new IOException("Service disabled");
                HttpTransport.Response reply = http.asset(origin.resolve("v1/assets/" + entry.hash), entry.size);
                if (reply.status != 200 || !verified(reply.body, entry)) throw new IOException("Asset unavailable");
                data = reply.body;
                // A failed write still leaves the verified bytes in memory.
                try { persist(file, data); } catch (IOException | RuntimeException unavailable) { logDiskFailure(); }
            }
            synchronized (this) {
                if (requestedGeneration != generation) return;
                memory.put(entry.hash, data);
                resident += data.length;
                // Evicts from the least recently used end until resident is within the limit; the
                // new entry sits at the end and, at most 8 MiB, never needs evicting itself.
                for (Iterator<byte[]> oldest = memory.values().iterator(); resident > MEMORY_LIMIT && oldest.hasNext(); ) {
                    resident -= oldest.next().length;
                    oldest.remove();
                }
                entry.failures = 0;
            }
        } catch (IOException | RuntimeException unavailable) {
            synchronized (this) {
                if (requestedGeneration != generation) return;
                // Backoff doubles per failure with the count capped at 8: one failure waits 2
                // seconds, three wait 8, eight or more wait 256.
                entry.failures = Math.min(8, entry.failures + 1);
                entry.retryAfter = System.nanoTime() + TimeUnit.SECONDS.toNanos(1L << entry.failures);
            }
        } finally {
            // After a reset a newer load may own the flag, so only the current generation clears
            // it.
            synchronized (this) { if (requestedGeneration == generation) entry.active = false; }
        }
    }

    /**
     * Writes a temporary file in the same directory and renames it atomically so a reader never
     * sees a partial blob; the finally removes the temporary file when the write or move fails and
     * finds nothing after a successful move. Every write is followed by a trim.
     */
    private void persist(Path file, byte[] data) throws IOException {
        Files.createDirectories(directory);
        Path temp = Files.createTempFile(directory, ".asset-", ".tmp");
        try {
            Files.write(temp, data);
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
        trimDisk(directory);
    }

    private synchronized void logDiskFailure() {
        if (!diskFailureLogged) {
            diskFailureLogged = true;
            System.err.println("[Neutron] Cosmetic disk cache unavailable. Verified assets can still be used from memory.");
        }
    }

    /**
     * Compares length first, then each digest byte with the matching pair of hex digits; BLOB_NAME
     * guarantees 64 hex digits, one pair per SHA-256 byte.
     */
    private static boolean verified(byte[] data, Entry entry) {
        if (data.length != entry.size) return false;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            for (int i = 0; i < digest.length; i++) {
                if ((digest[i] & 0xFF) != Integer.parseInt(entry.hash.substring(i * 2, i * 2 + 2), 16)) return false;
            }
            return true;
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    static void trimDisk(Path directory) throws IOException {
        trimDisk(directory, () -> { });
    }

    /**
     * Sums the sizes of regular files named like blobs and, if the total is above DISK_LIMIT,
     * deletes the oldest by last-modified time until it is not. A file is deleted only if it is
     * still a regular file with the scanned file key, so a blob replaced since the scan is kept,
     * yet its scanned size is subtracted either way. Static synchronization serializes trims
     * across instances; afterScan runs between scan and deletion.
     */
    static synchronized void trimDisk(Path directory, Runnable afterScan) throws IOException {
        Map<Path, BasicFileAttributes> blobs = new HashMap<>();
        long total = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
            for (Path file : files) {
                if (!BLOB_NAME.matcher(file.getFileName().toString()).matches()) continue;
                try {
                    BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    if (attrs.isRegularFile()) {
                        blobs.put(file, attrs);
                        total += attrs.size();
                    }
                } catch (NoSuchFileException ignored) {
                    // The name was removed between listing and reading its attributes.
                }
            }
        }
        afterScan.run();
        if (total <= DISK_LIMIT) return;
        List<Path> oldest = new ArrayList<>(blobs.keySet());
        oldest.sort(Comparator.comparing(blob -> blobs.get(blob).lastModifiedTime()));
        for (Path file : oldest) {
            if (total <= DISK_LIMIT) break;
            BasicFileAttributes scanned = blobs.get(file);
            try {
                BasicFileAttributes current = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (current.isRegularFile() && Objects.equals(current.fileKey(), scanned.fileKey()))
                    Files.deleteIfExists(file);
            } catch (NoSuchFileException ignored) {
                // Already removed.
            }
            total -= scanned.size();
        }
    }

    /**
     * Unpublishes only itself, so closing an instance that start has since replaced leaves the
     * newer one in place; shutdownNow interrupts running loads.
     */
    @Override public void close() {
        if (current == this) current = null;
        workers.shutdownNow();
        http.close();
    }
}
