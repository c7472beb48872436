/*
 * Builds a map for each module name saying whether it can run on each known release. Every module
 * is available on 1.8.9, and on later releases only if its name is in the modern set. Descriptors
 * call this once when they are built and keep the map, so changes to either table affect every
 * module created afterwards.
 */
package neutron.core.portable.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ModuleAvailability {
    /**
     * Order matters: forModule walks this array to fill a LinkedHashMap, so callers see releases
     * in this order.
     */
    private static final String[] RELEASES = {
            "1.8.9",
            "1.20.1",
            "1.21.4",
            "1.21.11",
            "26.1",
            "26.1.1",
            "26.1.2",
            "26.2",
            "26.3"
    };
    /**
     * Matched by exact, case-sensitive string equality, so a name must appear here character for
     * character to count as available beyond 1.8.9.
     */
    private static final Set<String> MODERN = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "HUD",
                    "Keystrokes",
                    "FPS",
                    "Coordinates",
                    "Clock",
                    "CPS",
                    "Memory",
                    "Ping",
                    "Server Address",
                    "Armor Status",
                    "Potion Effects",
                    "Compass",
                    "Locator Bar",
                    "Auto Text Actions",
                    "Auto Text Hotkey",
                    "Action Bar",
                    "Audio Subtitles",
                    "Bossbar",
                    "Combo",
                    "Cooldowns",
                    "Day Counter",
                    "F3 Display",
                    "Fast Use",
                    "FOV",
                    "Freelook",
                    "Fullbright",
                    "Font",
                    "Chat",
                    "Glint Colorizer",
                    "GUI Scale",
                    "Hit Color",
                    "Height Limit",
                    "Horse Stats",
                    "Item Counter",
                    "Kill Sounds",
                    "Knockback Trainer",
                    "Momentum",
                    "Mumble Link",
                    "Hypixel Bedwars",
                    "Hypixel Mod",
                    "Hypixel Stats",
                    "Inventory",
                    "Item Tracker",
                    "Markers",
                    "Menu Style",
                    "Minimap",
                    "Motion Blur",
                    "Menu Blur",
                    "Color Saturation",
                    "Damage Tint",
                    "Health Indicator",
                    "Target HUD",
                    "Nametag",
                    "Neutron Badges",
                    "Nick Hider",
                    "Pack Display",
                    "Pack Organizer",
                    "Particle Changer",
                    "Playtime",
                    "Potion Counter",
                    "PvP Info",
                    "Quickplay",
                    "Radio",
                    "Reach Display",
                    "Saturation",
                    "Scoreboard",
                    "Screenshot",
                    "Scrollable Tooltips",
                    "Shiny Pots",
                    "Skyblock",
                    "Snaplook",
                    "Sound Changer",
                    "Stopwatch",
                    "Tab",
                    "Team View",
                    "Tier Tagger",
                    "Time Changer",
                    "Titles",
                    "TNT Countdown",
                    "Toggle Sprint",
                    "View Angles",
                    "WorldEdit CUI",
                    "WAILA",
                    "Waypoints",
                    "Weather Changer",
                    "Custom Crosshair",
                    "Zoom",
                    "Render Performance",
                    "Texture Animations",
                    "Dynamic Lights",
                    "Better Grass and Snow",
                    "Natural Textures",
                    "Connected Textures",
                    "Custom Colors",
                    "Render Details",
                    "Fog",
                    "Raw Input",
                    "Item Physics",
                    "2D Items",
                    "Item Customizer",
                    "3D Skins",
                    "Old Animations",
                    "Overlay Mod",
                    "Text Field Calculator",
                    "Server Connections",
                    "Replay Mod",
                    "Replay Viewer",
                    "Rewind",
                    "Cosmetics",
                    "Emotes",
                    "Block Overlay",
                    "Mob Size",
                    "Chunk Borders",
                    "Light Overlay",
                    "Hitboxes",
                    "No Hurt Cam")));

    private ModuleAvailability() {}

    /**
     * Compares using equals on the list, so any non-String argument, or a release missing from the
     * array, gives false.
     */
    public static boolean supportsRelease(Object release) {
        return Arrays.asList(RELEASES).contains(release);
    }

    public static Map<String, Boolean> forModule(String legacyName) {
        // The trim is only used for this blank check. The lookup below uses the name exactly as
        // given, so " HUD" passes here but is unavailable on every release except 1.8.9.
        if (legacyName == null || legacyName.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing legacy module name");
        }
        // "HUD" maps every release to true; an unknown name such as "Foo" maps 1.8.9 to true and
        // the rest to false.
        Map<String, Boolean> availability = new LinkedHashMap<>();
        for (String release : RELEASES) {
            boolean modern = MODERN.contains(legacyName);
            availability.put(release, "1.8.9".equals(release) || modern);
        }
        // Read-only so a descriptor can hand this map out without callers changing availability.
        return Collections.unmodifiableMap(availability);
    }
}
