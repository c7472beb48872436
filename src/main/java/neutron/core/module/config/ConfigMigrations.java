/*
 * Decides which schema a loaded configuration root carries, upgrades older roots one step at a
 * time to CURRENT, and keeps a one-time byte copy of the file on disk. version feeds upgrade,
 * which runs one migration per step starting from the version it finds; only step 1 changes data,
 * in the Ping settings. backUp does not use the map at all: it reads the file, writes a staged
 * temp file in the same directory and moves it into place.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import neutron.core.ui.hud.PingText;

/** Schema-version migrations and the original-load backup used before writing upgraded JSON. */
final class ConfigMigrations {
    static final String VERSION = "schemaVersion";
    static final int CURRENT = 2;

    private ConfigMigrations() {}

    /** Returns the root's current schema version, or zero for a legacy unversioned config. */
    static int version(Map<?, ?> document) throws IOException {
        if (!document.containsKey(VERSION)) return 0;
        Integer version = StoredBinding.exactCode(document.get(VERSION));
        // A present key must convert through StoredBinding.exactCode to a value from 1 to CURRENT;
        // with CURRENT at 2, a stored 3, 0 or non-numeric value throws instead of being treated as
        // legacy.
        if (version == null || version < 1 || version > CURRENT) {
            throw new IOException("Unsupported config schema");
        }
        return version;
    }

    /** Shallow-copies the root and applies each missing migration exactly once. */
    static Map<String, Object> upgrade(Map<String, Object> document) throws IOException {
        int from = version(document);
        // An already current root is returned as the same instance, without a copy.
        if (from == CURRENT) return document;
        Map<String, Object> upgraded = new LinkedHashMap<String, Object>(document);
        // Each step moves the copy from schema step to step + 1: a version 0 root runs case 0 and
        // then case 1, while a version 1 root runs only case 1.
        for (int step = from; step < CURRENT; step++) {
            switch (step) {
                case 0:
                    // Moving from 0 to 1 changes no data; only the version stamp written below
                    // differs.
                    break;
                case 1:
                    migratePingTemplate(upgraded);
                    break;
                default:
                    // A new CURRENT without a continuous migration table must not mislabel data.
                    throw new IOException("Missing config migration from schema " + step);
            }
        }
        upgraded.put(VERSION, CURRENT);
        return upgraded;
    }

    /**
     * Atomically preserves the byte-for-byte pre-migration file once. A previous backup is
     * intentionally immutable so retrying after a write failure cannot discard the original.
     */
    static void backUp(Path path, int version) throws IOException {
        // For config.json at version 1 this is config.json.before-schema-1.bak in the same
        // directory.
        Path backup = path.resolveSibling(path.getFileName()
                + ".before-schema-" + version + ".bak");
        if (Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS)) return;
        // Anything other than a regular file under that name, such as a directory or symlink, is
        // refused rather than replaced.
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid migration backup: " + backup);
        }
        // Staging beside the target keeps both paths in one directory, which an atomic move needs.
        Path pending = Files.createTempFile(path.toAbsolutePath().getParent(),
                ".neutron-config-backup-", ".tmp");
        // After a successful move the temp path no longer exists, so the finally clause only
        // removes a leftover when reading, writing or moving failed.
        try {
            byte[] original = Files.readAllBytes(path);
            DocumentFiles.writeAndForce(pending, original);
            try {
                Files.move(pending, backup, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Without REPLACE_EXISTING this fallback also fails if a backup appeared in the
                // meantime, so an existing backup is never overwritten.
                Files.move(pending, backup);
            }
            DocumentFiles.forceDirectory(backup);
        } finally { Files.deleteIfExists(pending); }
    }

    // Rewrites the Ping module's settings through PingText on copies of the nested maps.
    private static void migratePingTemplate(Map<String, Object> document) {
        // upgrade copied only the root, so nested maps are still shared with the caller's input;
        // copying each level before the change leaves that input untouched. A missing or non-map
        // level at any depth leaves the document as it is.
        Map<String, Object> modules = copyObject(document.get("modules"));
        if (modules == null) return;
        Map<String, Object> ping = copyObject(modules.get("Ping"));
        if (ping == null) return;
        Map<String, Object> settings = copyObject(ping.get("settings"));
        if (settings == null) return;
        PingText.migrate(settings);
        // The changed copies are reattached from the innermost level outward.
        ping.put("settings", settings);
        modules.put("Ping", ping);
        document.put("modules", modules);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyObject(Object value) {
        // Copies a single level; any non-map value, including null, yields null.
        return value instanceof Map ? new LinkedHashMap<String, Object>((Map) value) : null;
    }
}
