/*
 * Supplies the one-character icon string for a menu entry in the classic style. Two static maps
 * are filled once when the class loads: one keyed by exact module name, one by upper-case category
 * name. glyph() tries the module name first, then the category, and finally the MISC entry, so any
 * call with a non-null category gets a value while MISC stays in the map.
 */
package neutron.core.portable.menu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static state and cannot be instantiated; nothing writes to the maps after the static
 * block, so lookups only read them.
 */
final class ClassicCardIcons {
    /**
     * Keys must match a module's name exactly, including case and spacing; any other spelling
     * falls through to its category icon.
     */
    private static final Map<String, String> modules = new HashMap<>();
    /**
     * Keys are upper case because glyph() upper-cases the category before looking it up.
     */
    private static final Map<String, String> categories = new HashMap<>();

    private ClassicCardIcons() {
    }

    static {
        // Values may repeat across modules, as with Keystrokes and Auto Text Hotkey; only keys
        // must be unique, since a second put with the same key replaces the first value.
        modules.put("2D Items", "\uf5fd");
        modules.put("3D Skins", "\uf553");
        modules.put("Action Bar", "\uf7a4");
        modules.put("Armor Status", "\uf3ed");
        modules.put("Audio Subtitles", "\uf20a");
        modules.put("Auto Text Actions", "\uf4ad");
        modules.put("Auto Text Hotkey", "\uf11c");
        modules.put("Block Overlay", "\uf1b2");
        modules.put("Bossbar", "\uf21e");
        modules.put("CPS", "\uf8cc");
        modules.put("Chat", "\uf086");
        modules.put("Chunk Borders", "\uf84c");
        modules.put("Cosmetics", "\uf6e8");
        modules.put("Clock", "\uf017");
        modules.put("Color Saturation", "\uf043");
        modules.put("Combo", "\uf0c1");
        modules.put("Compass", "\uf14e");
        modules.put("Cooldowns", "\uf251");
        modules.put("Coordinates", "\uf601");
        modules.put("Custom Crosshair", "\uf05b");
        modules.put("Damage Tint", "\uf7a9");
        modules.put("Day Counter", "\uf783");
        modules.put("Emotes", "\uf118");
        modules.put("F3 Display", "\uf120");
        modules.put("Fast Use", "\uf25a");
        modules.put("FOV", "\uf065");
        modules.put("FPS", "\uf625");
        modules.put("Fog", "\uf75f");
        modules.put("Font", "\uf031");
        modules.put("Freelook", "\uf06e");
        modules.put("Fullbright", "\uf185");
        modules.put("GUI Scale", "\uf424");
        modules.put("Glint Colorizer", "\uf53f");
        modules.put("HUD", "\uf0db");
        modules.put("Height Limit", "\ue4c2");
        modules.put("Hit Color", "\uf1fc");
        modules.put("Hitboxes", "\uf5cb");
        modules.put("Horse Stats", "\uf6f0");
        modules.put("Hypixel Bedwars", "\uf236");
        modules.put("Hypixel Mod", "\uf091");
        modules.put("Hypixel Stats", "\ue0e3");
        modules.put("Inventory", "\uf187");
        modules.put("Item Counter", "\uf1b3");
        modules.put("Item Customizer", "\ue2ca");
        modules.put("Item Physics", "\uf5cd");
        modules.put("Item Tracker", "\uf468");
        modules.put("Keystrokes", "\uf11c");
        modules.put("Kill Sounds", "\uf54c");
        modules.put("Knockback Trainer", "\uf6de");
        modules.put("Light Overlay", "\uf0eb");
        modules.put("Locator Bar", "\uf124");
        modules.put("Markers", "\uf024");
        modules.put("Memory", "\uf538");
        modules.put("Menu Blur", "\uf042");
        modules.put("Menu Style", "\uf5aa");
        modules.put("Minimap", "\uf279");
        modules.put("Mob Size", "\uf1b0");
        modules.put("Momentum", "\uf050");
        modules.put("Motion Blur", "\uf72e");
        modules.put("Mumble Link", "\uf130");
        // Target HUD has the same value as Custom Crosshair, so both entries show an identical
        // icon.
        modules.put("Target HUD", "\uf05b");
        modules.put("Health Indicator", "\uf004");
        modules.put("Nametag", "\uf02b");
        modules.put("Neutron Badges", "\uf559");
        modules.put("Nick Hider", "\uf21b");
        modules.put("No Hurt Cam", "\ue0d8");
        modules.put("Old Animations", "\uf008");
        modules.put("Overlay Mod", "\uf5fd");
        modules.put("Pack Display", "\uf49e");
        modules.put("Pack Organizer", "\uf802");
        modules.put("Particle Changer", "\uf72b");
        modules.put("Ping", "\uf012");
        modules.put("Playtime", "\uf252");
        modules.put("Potion Counter", "\uf492");
        modules.put("Potion Effects", "\uf0c3");
        modules.put("PvP Info", "\uf6de");
        modules.put("Quickplay", "\uf04b");
        modules.put("Radio", "\uf8d7");
        modules.put("Raw Input", "\uf8cc");
        modules.put("Reach Display", "\uf545");
        modules.put("Replay Mod", "\ue131");
        modules.put("Replay Viewer", "\uf008");
        modules.put("Rewind", "\uf049");
        modules.put("Saturation", "\uf5d1");
        modules.put("Scoreboard", "\uf0cb");
        modules.put("Screenshot", "\uf030");
        modules.put("Scrollable Tooltips", "\uf70e");
        modules.put("Server Connections", "\uf6ff");
        modules.put("Text Field Calculator", "\uf1ec");
        modules.put("Server Address", "\uf233");
        modules.put("Shiny Pots", "\ue4f3");
        modules.put("Skyblock", "\ue52f");
        modules.put("Snaplook", "\uf21d");
        modules.put("Sound Changer", "\uf1de");
        modules.put("Stopwatch", "\uf2f2");
        modules.put("TNT Countdown", "\uf1e2");
        modules.put("Tab", "\uf03a");
        modules.put("Team View", "\ue533");
        modules.put("Tier Tagger", "\uf02c");
        modules.put("Time Changer", "\uf1da");
        modules.put("Titles", "\uf1dc");
        modules.put("Toggle Sprint", "\uf70c");
        modules.put("View Angles", "\uf546");
        modules.put("WAILA", "\uf05a");
        modules.put("Waypoints", "\uf276");
        modules.put("Weather Changer", "\uf743");
        modules.put("WorldEdit CUI", "\uf5ee");
        modules.put("Zoom", "\uf00e");
        // Some rows from here down repeat earlier values: Dynamic Lights matches Light Overlay,
        // Custom Colors matches Glint Colorizer, and Render Details matches Sound Changer.
        modules.put("Dynamic Lights", "\uf0eb");
        modules.put("Connected Textures", "\uf12e");
        modules.put("Better Grass and Snow", "\uf6fc");
        modules.put("Natural Textures", "\uf06c");
        modules.put("Custom Colors", "\uf53f");
        modules.put("Texture Animations", "\uf87c");
        modules.put("Render Performance", "\uf624");
        modules.put("Render Details", "\uf1de");
        // MISC must stay present because it is the last fallback in glyph(); without it an unknown
        // category would return null. HUD is both a category and a module here, with the same
        // value.
        categories.put("COMBAT", "\uf3ed");
        categories.put("MOVEMENT", "\uf70c");
        categories.put("PLAYER", "\uf007");
        categories.put("RENDER", "\uf06e");
        categories.put("WORLD", "\uf57d");
        categories.put("MISC", "\uf1de");
        categories.put("HUD", "\uf0db");
    }

    /**
     * Classic rail icon for an exact module name, falling back to the category icon, then to MISC.
     */
    static String glyph(String name, String category) {
        // getOrDefault evaluates its default first, so the category lookup always runs and a null
        // category throws NullPointerException even when the module name matches. Locale.ROOT
        // keeps upper-casing independent of the default locale. Examples: (Zoom, anything) gives
        // the Zoom entry, (Unknown, render) the RENDER entry, (Unknown, foo) the MISC entry.
        return modules.getOrDefault(name, categories.getOrDefault(category.toUpperCase(Locale.ROOT), categories.get("MISC")));
    }
}
