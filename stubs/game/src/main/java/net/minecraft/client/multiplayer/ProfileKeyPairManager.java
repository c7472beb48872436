/*
 * Stand-in, not the real game: the chat signing keys of an account. An offline account has none
 * (EMPTY_KEY_MANAGER); a signed-in one keeps its keys under the game directory, for its API service.
 */
package net.minecraft.client.multiplayer;

import java.nio.file.Path;

import com.mojang.authlib.minecraft.UserApiService;
import net.minecraft.client.User;

public class ProfileKeyPairManager {
    public static final ProfileKeyPairManager EMPTY_KEY_MANAGER = new ProfileKeyPairManager(null, null);

    public final UserApiService service;
    public final Path keys;

    private ProfileKeyPairManager(UserApiService service, Path keys) {
        this.service = service;
        this.keys = keys;
    }

    public static ProfileKeyPairManager create(UserApiService service, User user, Path gameDirectory) {
        return new ProfileKeyPairManager(service, gameDirectory.resolve("profilekeys").resolve(user.getProfileId() + ".json"));
    }
}
