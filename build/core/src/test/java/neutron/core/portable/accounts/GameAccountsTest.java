/*
 * Writes accounts.json into a temp directory and builds GameAccounts with a game that always
 * reports being connected. The executor it is given runs each action through
 * CompletableFuture.runAsync. accounts() lists only entries with a UUID id and a token, and only
 * when the file's bundleId equals the bundle passed in. Selecting an account while connected only
 * sets a status message and leaves the object not busy. A failing title() on the game comes back
 * as false.
 */
package neutron.core.portable.accounts;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameAccountsTest {
    private static final UUID ID = UUID.fromString("00000000-0000-0000-0000-000000000001");
    @TempDir Path directory;

    /** A game that is never disconnected and fails every other call. */
    private static final AccountGame CONNECTED = new AccountGame() {
        public boolean title() throws Exception { throw new IllegalStateException("no screen"); }
        public boolean disconnected() { return false; }
        public UUID current() { return ID; }
        public Change prepare(UUID id, String name, boolean microsoft, String token) { throw new AssertionError("prepared while connected"); }
    };

    private GameAccounts accounts(String bundle, String json) throws Exception {
        Files.write(directory.resolve("accounts.json"), json.getBytes(StandardCharsets.UTF_8));
        return new GameAccounts(directory, bundle, CONNECTED, action -> CompletableFuture.runAsync(action));
    }

    @Test
    void listsOnlyWellFormedAccountsOfTheRunningBundle() throws Exception {
        // Of the three entries only Steve qualifies: the second has an id that is not a UUID, and
        // the third has no token.
        String json = "{\"bundleId\":\"abc\",\"accounts\":[{\"id\":\"" + ID + "\",\"name\":\"Steve\",\"microsoft\":true,\"token\":\"t\"},"
                + "{\"id\":\"not-a-uuid\",\"name\":\"Bad\",\"token\":\"t\"},{\"id\":\"" + ID + "\",\"name\":\"NoToken\"}]}";
        try (GameAccounts accounts = accounts("abc", json)) {
            List<GameAccounts.Account> list = accounts.accounts();
            assertEquals(1, list.size());
            assertEquals("Steve", list.get(0).name);
            assertTrue(list.get(0).microsoft);
        }
        // The same file, read for a different bundle id, yields no accounts.
        try (GameAccounts other = accounts("other bundle", json)) {
            assertTrue(other.accounts().isEmpty());
        }
        // A directory with no file yields an empty list and a null status rather than an
        // exception.
        try (GameAccounts none = new GameAccounts(directory.resolve("missing"), "abc", CONNECTED, action -> null)) {
            assertTrue(none.accounts().isEmpty());
            assertNull(none.status());
        }
    }

    @Test
    void refusesToSwitchWhileConnectedAndSwallowsTitleFailures() throws Exception {
        try (GameAccounts accounts = accounts("abc", "{\"bundleId\":\"abc\",\"accounts\":[{\"id\":\"" + ID
                + "\",\"name\":\"Steve\",\"token\":\"t\"}]}")) {
            // select must stop at the status message, because reaching CONNECTED.prepare would
            // throw.
            accounts.select(accounts.accounts().get(0));
            assertEquals("Leave the world to switch accounts", accounts.status());
            assertFalse(accounts.busy());
            // CONNECTED.title throws IllegalStateException, and GameAccounts.title is expected to
            // return false instead of passing it on.
            assertFalse(accounts.title());
        }
    }
}
