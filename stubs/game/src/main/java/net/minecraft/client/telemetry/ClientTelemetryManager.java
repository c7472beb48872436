/*
 * Stand-in, not the real game: the telemetry of one account's session; closed when it ends.
 */
package net.minecraft.client.telemetry;

import com.mojang.authlib.minecraft.UserApiService;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public class ClientTelemetryManager implements AutoCloseable {
    private final User user;
    private final UserApiService service;
    private boolean closed;

    public ClientTelemetryManager(Minecraft minecraft, UserApiService service, User user) {
        this.user = user;
        this.service = service;
    }

    @Override
    public void close() {
        closed = true;
    }
}
