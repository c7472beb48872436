/*
 * Stand-in, not the real game: the players hidden or blocked through the account's API service.
 */
package net.minecraft.client.gui.screens.social;

import com.mojang.authlib.minecraft.UserApiService;
import net.minecraft.client.Minecraft;

public class PlayerSocialManager {
    private final UserApiService service;

    public PlayerSocialManager(Minecraft minecraft, UserApiService service) {
        this.service = service;
    }
}
