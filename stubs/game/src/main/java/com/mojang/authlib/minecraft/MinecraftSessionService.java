/*
 * Stand-in, not the real sign-in library: the session service of an account. No service is
 * reached, so a profile is the id asked for, without properties.
 */
package com.mojang.authlib.minecraft;

import java.util.UUID;

public class MinecraftSessionService {
    public ProfileResult fetchProfile(UUID id, boolean requireSecure) {
        return new ProfileResult(id);
    }

    public record ProfileResult(UUID id) {
    }
}
