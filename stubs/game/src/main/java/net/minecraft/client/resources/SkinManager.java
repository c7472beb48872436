/*
 * Stand-in, not the real game: the players' skins looked up so far, by profile id.
 */
package net.minecraft.client.resources;

import java.util.UUID;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

public class SkinManager {
    private final Cache<UUID, String> skinCache = CacheBuilder.newBuilder().build();
}
