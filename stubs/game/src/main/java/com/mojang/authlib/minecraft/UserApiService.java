/*
 * Stand-in, not the real sign-in library: the account's API service, holding its opaque token
 * (null for an offline account); its properties are those of an account no service was asked about.
 */
package com.mojang.authlib.minecraft;

import java.util.Set;

public class UserApiService {
    public static final UserApiService OFFLINE = new UserApiService(null);
    public static final UserProperties OFFLINE_PROPERTIES = new UserProperties(Set.of());

    public final String accessToken;

    public UserApiService(String accessToken) {
        this.accessToken = accessToken;
    }

    public UserProperties fetchProperties() {
        return OFFLINE_PROPERTIES;
    }

    /** The account's feature flags. */
    public record UserProperties(Set<String> flags) {
    }
}
