/*
 * Account switching for a session a launcher started. The launcher leaves accounts.json in the
 * session's account directory: {"bundleId": "<bundle>", "accounts": [{"id": "<uuid>", "name":
 * "<name>", "microsoft": true, "token": "<token>"}]}. The list is read once, on first use, and only
 * when its bundleId names the running bundle. A switch is accepted only while the game is
 * disconnected; prepare then runs on a worker thread, because it may reach sign-in services, and
 * the prepared Change runs on the client thread through the submit function. Status text reports
 * progress and results for the Accounts page. Calls other than the worker's come from the client
 * thread.
 */
package neutron.core.portable.accounts;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import neutron.core.module.config.Json;

/** The launcher's accounts for this session and switching between them. */
public final class GameAccounts implements AutoCloseable {
    static final String FILE = "accounts.json";
    static final String IN_WORLD = "Leave the world to switch accounts";

    /** One launcher account; the token stays opaque. */
    public static final class Account {
        public final UUID id;
        public final String name;
        public final boolean microsoft;
        final String token;

        Account(UUID id, String name, boolean microsoft, String token) {
            this.id = id;
            this.name = name;
            this.microsoft = microsoft;
            this.token = token;
        }
    }

    private final Path directory;
    private final String bundle;
    private final AccountGame game;
    private final Function<Runnable, ? extends Future<?>> clientThread;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Neutron accounts");
        // A daemon thread, so a pending switch does not keep the JVM alive.
        thread.setDaemon(true);
        return thread;
    });
    private List<Account> accounts;
    private volatile String status;
    private volatile boolean busy;

    public GameAccounts(Path directory, String bundle, AccountGame game, Function<Runnable, ? extends Future<?>> clientThread) {
        this.directory = directory;
        this.bundle = bundle;
        this.game = game;
        this.clientThread = clientThread;
    }

    /** Whether the title screen is shown; failures count as no. */
    public boolean title() {
        try {
            return game.title();
        } catch (Exception unavailable) {
            return false;
        }
    }

    /** The launcher's accounts for this bundle, empty when none were left or the file is unreadable. */
    public List<Account> accounts() {
        if (accounts == null) {
            try {
                accounts = read();
            } catch (IOException | Json.ParseException | RuntimeException unreadable) {
                accounts = Collections.emptyList();
                status = "Could not read the launcher's accounts";
            }
        }
        return accounts;
    }

    private List<Account> read() throws IOException, Json.ParseException {
        Object root;
        try {
            root = Json.parse(new String(Files.readAllBytes(directory.resolve(FILE)), StandardCharsets.UTF_8));
        } catch (NoSuchFileException none) {
            return Collections.emptyList();
        }
        if (!(root instanceof Map<?, ?> document) || !bundle.equals(document.get("bundleId"))
                || !(document.get("accounts") instanceof List<?> entries)) return Collections.emptyList();
        List<Account> result = new ArrayList<>();
        for (Object entry : entries) {
            // Entries without a valid id, a name and a token are skipped.
            if (!(entry instanceof Map<?, ?> account) || !(account.get("id") instanceof String id)
                    || !(account.get("name") instanceof String name) || !(account.get("token") instanceof String token)) continue;
            try {
                result.add(new Account(UUID.fromString(id), name, Boolean.TRUE.equals(account.get("microsoft")), token));
            } catch (IllegalArgumentException invalidId) {
                // Skipped like any other malformed entry.
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** The game's current profile id, or null when it cannot be read. */
    public UUID current() {
        try {
            return game.current();
        } catch (Exception unavailable) {
            return null;
        }
    }

    /** Progress or result of the last switch, or null. */
    public String status() { return status; }

    /** True while a switch is being prepared or installed. */
    public boolean busy() { return busy; }

    /** Starts switching to the account; refused while a switch runs or the game is connected. */
    public void select(Account account) {
        if (busy) return;
        try {
            if (!game.disconnected()) {
                status = IN_WORLD;
                return;
            }
        } catch (Exception failure) {
            status = message(failure);
            return;
        }
        busy = true;
        status = "Switching to " + account.name + "…";
        worker.execute(() -> {
            String result;
            try {
                AccountGame.Change change = game.prepare(account.id, account.name, account.microsoft, account.token);
                Exception[] failure = new Exception[1];
                clientThread.apply(() -> {
                    try {
                        change.run();
                    } catch (Exception installFailure) {
                        failure[0] = installFailure;
                    }
                }).get();
                if (failure[0] != null) throw failure[0];
                result = "Switched to " + account.name;
            } catch (ExecutionException failure) {
                result = message(failure.getCause());
            } catch (InterruptedException closed) {
                Thread.currentThread().interrupt();
                result = "Switch cancelled";
            } catch (Exception | LinkageError failure) {
                result = message(failure);
            }
            status = result;
            busy = false;
        });
    }

    private static String message(Throwable failure) {
        return failure == null || failure.getMessage() == null ? "Could not switch accounts" : failure.getMessage();
    }

    @Override public void close() {
        worker.shutdownNow();
    }
}
