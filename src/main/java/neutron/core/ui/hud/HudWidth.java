/*
 * Gives each module's background-width floor and default, looked up by exact module name; names
 * not listed fall back to a 64px floor and HudText.DEFAULT_WIDTH.
 */
package neutron.core.ui.hud;

/** Per-module background-width defaults and floors. */
public final class HudWidth {
    /** The smallest background width allowed for the module. */
    public static int minimum(String name) {
        switch (name) {
            case "View Angles" -> { return 20; }
            case "Potion Counter" -> { return 40; }
            case "Day Counter" -> { return 46; }
            case "Radio", "Playtime" -> { return 60; }
            default -> { return 64; }
        }
    }

    /**
     * Every listed default is at or above that module's minimum, for example View Angles at 80
     * against a floor of 20; names not listed get 144.
     */
    public static int defaultValue(String name) {
        switch (name) {
            case "View Angles" -> { return 80; }
            case "Day Counter", "Potion Counter" -> { return 56; }
            case "Combo" -> { return 96; }
            case "Keystrokes" -> { return 114; }
            case "Playtime" -> { return 120; }
            case "Reach Display" -> { return 128; }
            case "Minimap" -> { return 128; }
            case "Radio" -> { return 140; }
            case "Compass" -> { return 166; }
            case "Bossbar", "Locator Bar" -> { return 182; }
            case "PvP Info" -> { return 188; }
            default -> { return HudText.DEFAULT_WIDTH; }
        }
    }

    private HudWidth() {
    }
}
