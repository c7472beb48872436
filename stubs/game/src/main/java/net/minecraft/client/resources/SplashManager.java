/*
 * Stand-in, not the real game: the title screen's splash texts, some of which greet the user.
 */
package net.minecraft.client.resources;

import net.minecraft.client.User;

public class SplashManager {
    private User user;

    public SplashManager(User user) {
        this.user = user;
    }
}
