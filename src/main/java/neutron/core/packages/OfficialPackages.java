/*
 * Keeps the set of display names declared by official package JARs, read only from each JAR's
 * small properties entry. The first installed call scans synchronously and then starts a daemon
 * thread that rescans every second. Each scan reuses cached results for files whose size, type,
 * modification time and file key are unchanged. The installed set is replaced only when its
 * contents change, and close stops further rescans.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import neutron.core.module.config.ConfigPaths;

/** Scans official package JARs for their display names without executing their content. */
public final class OfficialPackages implements AutoCloseable {
    private final Path folder;
    /**
     * Only touched by scan, which runs on the first installed call and afterwards only on the
     * worker thread.
     */
    private Map<String, Cached> files = Collections.emptyMap();
    private volatile Set<String> installed;
    private ScheduledExecutorService worker;
    private boolean closed;

    public OfficialPackages() {
        this(ConfigPaths.defaultRoot().resolve("modules").resolve("official"));
    }

    OfficialPackages(Path folder) {
        this.folder = folder;
    }

    /** Returns cached display names; the first call scans once and starts periodic rescans. */
    public synchronized Set<String> installed() {
        // Runs once. After close, or once the worker exists, it only returns the current set,
        // which is null if the folder was missing on the first scan.
        if (worker == null && !closed) {
            refresh();
            worker = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "Neutron official packages");
                thread.setDaemon(true);
                return thread;
            });
            // A fixed delay means a slow scan never overlaps the next one.
            worker.scheduleWithFixedDelay(this::refresh, 1, 1, TimeUnit.SECONDS);
        }
        return installed;
    }

    private void refresh() {
        try {
            scan();
        } catch (IOException | RuntimeException error) {
            // Gives callers an empty set rather than null when the very first scan fails; later
            // failures keep the last set.
            if (installed == null) {
                installed = Collections.emptySet();
            }
            System.err.println("[Neutron] Could not read official package directory: " + error);
        }
    }

    void scan() throws IOException {
        Map<String, Cached> next = new HashMap<>();
        Set<String> names = new HashSet<>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path entry : entries) {
                String filename = entry.getFileName().toString();
                // Only files named neutron.* are considered, matching the id prefix that read
                // requires.
                if (!filename.startsWith("neutron.")) continue;
                BasicFileAttributes attributes;
                try {
                    // NOFOLLOW_LINKS describes a symbolic link itself, so a link is cached as not
                    // a regular file and readManifest rejects it.
                    attributes = Files.readAttributes(entry, BasicFileAttributes.class,
                            java.nio.file.LinkOption.NOFOLLOW_LINKS);
                } catch (NoSuchFileException removed) {
                    continue;
                }
                Cached old = files.get(filename);
                Cached current = old;
                // The JAR is reparsed only when it is new or has changed. On a parse error the
                // previous name is kept, and storing the new attributes stops retries until the
                // file changes again.
                if (old == null || !old.matches(attributes)) {
                    String name;
                    try {
                        name = read(entry, filename);
                    } catch (IOException | IllegalArgumentException bad) {
                        System.err.println("[Neutron] Ignoring official package " + filename + ": " + bad);
                        name = old == null ? null : old.name;
                    }
                    current = new Cached(attributes, name);
                }
                next.put(filename, current);
                if (current.name != null) names.add(current.name);
            }
        } catch (NoSuchFileException absent) {
            // Without an earlier snapshot a missing folder leaves installed unset.
            if (installed == null) return;
        }
        files = next;
        if (!names.equals(installed)) installed = Collections.unmodifiableSet(names);
    }

    private static String read(Path file, String filename) throws IOException {
        String manifest = PackageFolder.readManifest(
                file, "META-INF/neutron-official.properties", 16_777_216);
        Properties properties = new Properties();
        properties.load(new java.io.StringReader(manifest));
        String name = properties.getProperty("name", "");
        // Example: name "Fancy Clock!" is lowercased, each non-alphanumeric run becomes "-" giving
        // "fancy-clock-", and the edge dash is dropped. It therefore needs id
        // "neutron.fancy-clock" in file "neutron.fancy-clock.jar".
        String id = "neutron." + name.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (!"1".equals(properties.getProperty("api")) || name.trim().isEmpty()
                || name.length() > 96 || name.chars().anyMatch(Character::isISOControl)
                || !id.equals(properties.getProperty("id"))
                || !filename.equals(id + ".jar")) {
            throw new IOException("Invalid official package manifest");
        }
        return name;
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (worker != null) worker.shutdownNow();
    }

    private static final class Cached {
        final BasicFileAttributes attrs;
        final String name;

        Cached(BasicFileAttributes attrs, String name) {
            this.attrs = attrs;
            this.name = name;
        }

        boolean matches(BasicFileAttributes other) {
            // All four attributes must be equal for the cached name to be reused. fileKey can be
            // null where the file system offers none, hence Objects.equals.
            return attrs.size() == other.size()
                    && attrs.isRegularFile() == other.isRegularFile()
                    && attrs.lastModifiedTime().equals(other.lastModifiedTime())
                    && java.util.Objects.equals(attrs.fileKey(), other.fileKey());
        }
    }
}
