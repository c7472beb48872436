/*
 * Stand-in, not the real game: player reports are sent through the account's API service.
 */
package net.minecraft.client.multiplayer.chat.report;

import com.mojang.authlib.minecraft.UserApiService;

public record ReportingContext(ReportEnvironment environment, UserApiService sender) {
    public static ReportingContext create(ReportEnvironment environment, UserApiService sender) {
        return new ReportingContext(environment, sender);
    }
}
