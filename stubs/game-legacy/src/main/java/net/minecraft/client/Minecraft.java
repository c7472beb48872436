/*
 * Stand-in, not the real game: the client of the stand-in 1.8.9 game (MCP names). It only carries
 * what identifies the release and runs a 20 ticks a second loop on the main thread; "quit" or the
 * end of standard input exits.
 */
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.minecraft.client.entity.EntityPlayerSP;

public class Minecraft {
    private static Minecraft theMinecraft;

    public EntityPlayerSP thePlayer;
    private long ticks;

    public static Minecraft getMinecraft() {
        return theMinecraft;
    }

    public static void main(String[] args) throws InterruptedException {
        theMinecraft = new Minecraft();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                }
            } catch (IOException ignored) {
            }
            System.exit(0);
        }, "Console");
        console.setDaemon(true);
        console.start();
        System.out.println("[Game] stand-in 1.8.9 running");
        while (true) {
            theMinecraft.runTick();
            Thread.sleep(50);
        }
    }

    public void runTick() {
        ticks++;
    }
}
