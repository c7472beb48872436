/*
 * Collects configuration diagnostics. recordError keeps a short, de-duplicated list of recent
 * error summaries, and printRecentErrors logs that list and returns a copy of it. failure builds a
 * one-line description of a failed operation from its exception chain. Every message goes through
 * log, which prints to standard error and appends to neutron.log under the default config root.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigDiagnostics {
    private static final int MAX_ERRORS = 8;
    private static final int MAX_SUMMARY_LENGTH = 180;
    /**
     * Newest first, holding at most MAX_ERRORS distinct summaries, and guarded by the class
     * monitor.
     */
    private static final ArrayDeque<String> recentErrors =
        new ArrayDeque<String>(MAX_ERRORS);

    private ConfigDiagnostics() {
    }

    public static synchronized void recordError(String message,
                                                Throwable error) {
        String kind = error.getClass().getSimpleName();
        // The message is cut to 180 characters and control characters become spaces, so each entry
        // stays on one line; for example "bad\nvalue" with an IOException gives "bad value
        // (IOException)".
        int length = Math.min(MAX_SUMMARY_LENGTH, message.length());
        StringBuilder summary = new StringBuilder(
            length + kind.length() + 2);
        for (int index = 0; index < length; index++) {
            char value = message.charAt(index);
            summary.append(Character.isISOControl(value) ? ' ' : value);
        }
        summary.append(" (")
            .append(kind.isEmpty() ? "Error" : kind)
            .append(')');
        String entry = summary.toString();
        // A repeat of the newest entry is dropped. An older duplicate is removed below and
        // re-added at the front, so the deque never holds the same text twice.
        if (entry.equals(recentErrors.peekFirst())) {
            return;
        }

        recentErrors.remove(entry);
        if (recentErrors.size() == MAX_ERRORS) {
            recentErrors.removeLast();
        }
        recentErrors.addFirst(entry);
    }

    public static List<String> printRecentErrors() {
        List<String> errors;
        synchronized(ConfigDiagnostics.class) {
            // Copied under the lock so the logging below, which does file I/O, runs without
            // holding it.
            errors = new ArrayList<String>(recentErrors);
        }
        log(errors.isEmpty()
            ? "No recent Neutron errors"
            : "Recent Neutron errors");
        for (String value : errors) {
            log(value);
        }
        return Collections.unmodifiableList(errors);
    }

    public static void failure(String operation,
                               Path path,
                               Throwable error) {
        recordError("Could not " + operation + " settings", error);
        StringBuilder message = new StringBuilder("Could not ")
            .append(operation);
        if (path != null) {
            message.append(' ').append(path);
        }

        Throwable current = error;
        // Exception messages appear only when the top-level error is an IOException, and then only
        // for IOException or Json.ParseException links; every other link shows just its class
        // name.
        boolean file = error instanceof IOException;
        while (current != null) {
            message.append(": ").append(current.getClass().getSimpleName());
            if (file && (current instanceof IOException
                || current instanceof Json.ParseException)) {
                message.append(" (").append(current.getMessage()).append(')');
            }
            current = current.getCause();
        }

        // Suppressed exceptions are reported as failed backups, matching readMain, which attaches
        // a failed preserveOriginal that way.
        for (Throwable cleanupFailure : error.getSuppressed()) {
            message.append("; backup failed: ")
                .append(cleanupFailure.getClass().getSimpleName());
        }
        log(message.toString());
    }

    public static void log(String message) {
        String diagnostic = "[Neutron] [config] " + message;
        System.err.println(diagnostic);
        // Writing the file is best effort: I/O and runtime failures are swallowed so logging never
        // makes its caller fail, and the line has already reached standard error.
        try {
            Path root = ConfigPaths.defaultRoot();
            DocumentFiles.ensureDirectory(root);
            Files.write(root.resolve("neutron.log"),
                (diagnostic + '\n').getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
