/*
 * Stand-in, not the real game: the release evidence of the stand-in 1.8.9 game, a version string
 * assigned once in the static initializer.
 */
package net.minecraft.realms;

public class RealmsSharedConstants {
    public static String VERSION_STRING = "1.8.9";
}
