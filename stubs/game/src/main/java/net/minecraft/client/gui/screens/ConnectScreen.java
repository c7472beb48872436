/*
 * Stand-in, not the real game: the screen shown while a connection to a server is being made.
 */
package net.minecraft.client.gui.screens;

public class ConnectScreen extends Screen {
    public ConnectScreen() {
        super("Connecting");
    }
}
