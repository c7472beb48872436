/*
 * Stand-in, not the real game: the local player type of the stand-in 1.8.9 game.
 */
package net.minecraft.client.entity;

public class EntityPlayerSP {
}
