/*
 * Stand-in, not the real game: the Realms client of an account (its session id and name); no
 * Realms service is reached.
 */
package com.mojang.realmsclient.client;

import net.minecraft.client.Minecraft;

public class RealmsClient {
    private final String sessionId, username;

    public RealmsClient(String sessionId, String username, Minecraft minecraft) {
        this.sessionId = sessionId;
        this.username = username;
    }
}
