/*
 * What account switching needs from the running game: whether the title screen is shown, whether
 * the client is free of any world or connection, the current profile id, and a prepared switch.
 * prepare does every slow or failing step up front and hands back a Change that installs the new
 * account when run on the client thread.
 */
package neutron.core.portable.accounts;

import java.util.UUID;

/** The game side of account switching. */
public interface AccountGame {
    boolean title() throws Exception;

    boolean disconnected() throws Exception;

    UUID current() throws Exception;

    Change prepare(UUID id, String name, boolean microsoft, String token) throws Exception;

    /** A prepared switch; running it changes the client's account. */
    interface Change {
        void run() throws Exception;
    }
}
