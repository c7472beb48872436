/*
 * Stand-in, not the real sign-in library: hands out the API and session services of an account.
 * Sign-in services are not rebuilt, so no request leaves the game: the token is kept as given.
 */
package com.mojang.authlib.yggdrasil;

import java.net.Proxy;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.minecraft.UserApiService;

public class YggdrasilAuthenticationService {
    private final Proxy proxy;

    public YggdrasilAuthenticationService(Proxy proxy) {
        this.proxy = proxy;
    }

    public UserApiService createUserApiService(String accessToken) {
        return new UserApiService(accessToken);
    }

    public MinecraftSessionService createMinecraftSessionService() {
        return new MinecraftSessionService();
    }
}
