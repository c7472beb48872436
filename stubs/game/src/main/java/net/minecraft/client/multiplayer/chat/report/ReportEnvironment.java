/*
 * Stand-in, not the real game: where a player report is made from; local() is the client itself.
 */
package net.minecraft.client.multiplayer.chat.report;

public record ReportEnvironment(String server) {
    public static ReportEnvironment local() {
        return new ReportEnvironment(null);
    }
}
