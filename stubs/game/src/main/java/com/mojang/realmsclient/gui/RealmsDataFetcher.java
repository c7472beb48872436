/*
 * Stand-in, not the real game: fetches the title screen's Realms news and invites through a client.
 */
package com.mojang.realmsclient.gui;

import com.mojang.realmsclient.client.RealmsClient;

public class RealmsDataFetcher {
    private final RealmsClient client;

    public RealmsDataFetcher(RealmsClient client) {
        this.client = client;
    }
}
