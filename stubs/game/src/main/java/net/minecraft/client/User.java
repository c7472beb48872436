/*
 * Stand-in, not the real game: the signed-in account the game plays as, from the launcher's
 * arguments (--username, --uuid, --accessToken); without them "Player", offline. The token stays
 * an opaque string: no sign-in service is rebuilt.
 */
package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

public class User {
    private final String name;
    private final UUID id;
    private final String accessToken;
    private final Optional<String> xuid, clientId;

    public User(String name, UUID id, String accessToken, Optional<String> xuid, Optional<String> clientId) {
        this.name = name;
        this.id = id;
        this.accessToken = accessToken;
        this.xuid = xuid;
        this.clientId = clientId;
    }

    /** The account the launcher's arguments name. */
    static User launched(String[] args) {
        String name = "Player", id = null, token = "0";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--username" -> name = args[i + 1];
                case "--uuid" -> id = args[i + 1];
                case "--accessToken" -> token = args[i + 1];
                default -> { }
            }
        }
        return new User(name, id == null ? UUID.nameUUIDFromBytes(name.getBytes()) : UUID.fromString(id), token,
                Optional.empty(), Optional.empty());
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return id;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** What Realms and server joins identify the session by. */
    public String getSessionId() {
        return "token:" + accessToken + ":" + id.toString().replace("-", "");
    }

    @Override
    public String toString() {
        return name + "/" + id;
    }
}
