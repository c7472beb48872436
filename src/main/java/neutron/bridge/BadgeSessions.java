/*
 * Holds one process-wide Account that bootstrap code installs and callers read back; it stays null
 * until set runs.
 */
package neutron.bridge;

import java.io.IOException;
import java.util.UUID;

/**
 * Runtime account adapter registry for badge challenge joins. Runtime-specific bootstrap code supplies the
 * current account through {@link #set(Account)}.
 */
public final class BadgeSessions {
  /**
   * Volatile so current() sees the latest set() without taking the lock.
   */
  private static volatile Account current;

  private BadgeSessions() {}

  public static synchronized void set(Account account) {
    current = account;
  }

  public static Account current() {
    return current;
  }

  public interface Account {
    UUID uuid();

    String name();

    void joinBadgeChallenge(String serverId) throws IOException;
  }
}
