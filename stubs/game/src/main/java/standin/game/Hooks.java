/*
 * Stand-in, not the real game: the listener API that stands for the game's patched hook sites. The
 * add-on's version adapter adds a Hooks to Minecraft.hooks, and the game calls every listener at
 * these sites on its loop thread. A key or scroll listener returns true to keep the game from acting
 * on that input itself. A port that needs another site adds a default method here and one call in
 * the game (see stubs/adapter/PORTS.md).
 */
package standin.game;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.item.ItemStack;

public interface Hooks {

    /** Once per client tick, after the world advanced. */
    default void tick() {}

    /** A key or mouse-button code (old LWJGL-2 numbers, mouse buttons -100 + button); true cancels. */
    default boolean key(int code, boolean pressed, boolean repeat, int modifiers) { return false; }

    /** One typed character. */
    default void text(int codePoint) {}

    /** A mouse button in window pixels. */
    default void pointer(float x, float y, int button, boolean pressed) {}

    /** A wheel turn in window pixels; true cancels the hotbar scroll. */
    default boolean scroll(float x, float y, double delta) { return false; }

    /** The world of one frame, after the game drew it and before any HUD. */
    default void world(BufferedImage frame, float partialTicks) {}

    /** Lines and outlines drawn over the world and its entities (debug overlays, the block outline). */
    default void worldOverlay(BufferedImage frame) {}

    /** The in-game HUD of one frame, drawn over the world while in a world and the GUI shows. */
    default void hud(BufferedImage frame, float partialTicks) {}

    /** One frame of the open screen, drawn over everything else. */
    default void screen(Screen screen, BufferedImage frame, float mouseX, float mouseY) {}

    /** The open screen changed; either may be null. */
    default void screenChanged(Screen closed, Screen opened) {}

    /** A nametag about to be drawn in the world: a listener may rename, restyle or hide it, or add lines under it. */
    default void nametag(Nametag tag) {}

    /** A line of text the game is about to show (chat, tab list, sidebar); returns what it shows instead. */
    default String shownText(String text) { return text; }

    /** True keeps the game from drawing its own sidebar this frame. */
    default boolean hideSidebar() { return false; }

    /** An item tooltip about to be drawn over a container screen: a listener may scale, move or scroll it. */
    default void tooltip(Tooltip tooltip) {}

    /** The folder a screenshot (F2) goes to, given the game's own. */
    default File screenshotFolder(File folder) { return folder; }

    /** A screenshot was saved; true when the listener told the player itself, so the game adds no chat line. */
    default boolean screenshotSaved(File file) { return false; }
    /** The world's boss bars are about to be drawn; true when the listener drew them instead. */
    default boolean bossBars(BufferedImage frame, List<ClientLevel.BossBar> bars) { return false; }

    /** The debug screen's rows are about to be drawn; true when the listener drew them instead. */
    default boolean debugRows(BufferedImage frame, List<String> rows) { return false; }

    /** A sound played at a position, with its subtitle (null for none) and volume. */
    default void heard(String id, String subtitle, double[] position, float volume) {}

    /** The player attacks an entity, before the hit lands. */
    default void attack(ClientLevel.Entity target) {}

    /** The player used the held item. */
    default void itemUsed(String id) {}

    /** A mouse turn in degrees; true keeps the player from turning. */
    default boolean turn(float deltaYaw, float deltaPitch) { return false; }

    /** The FOV a frame draws with, given the one before this listener. */
    default float fov(float degrees, float option, float partialTicks) { return degrees; }

    /** The render gamma, given the one before this listener. */
    default double gamma(double gamma) { return gamma; }

    /** The player took damage. */
    default void hurt(float amount) {}

    /** The player's motion was set (blocks a tick). */
    default void motion(double x, double y, double z) {}

    /** A glinting item is about to be drawn with this glint; the listener may change it. */
    default void glint(Glint glint) {}

    /** Whether an item glints, given the game's answer. */
    default boolean foil(ItemStack item, boolean foil) { return foil; }

    /** A received chat line; true keeps it off the chat display. */
    default boolean chat(String line) { return false; }

    /** A sound about to play at a volume; returns the volume it plays at. */
    default float sound(String id, float volume) { return volume; }

    /** The tab list of one frame while Tab is held; true when the hook drew it instead of the game. */
    default boolean tabList(BufferedImage frame, int lineHeight) { return false; }

    /** A server's custom payload on a channel (e.g. worldedit:cui). */
    default void payload(String channel, String text) {}

    /** The chat lines a frame shows, oldest first (the last ten received), given all received; returns what it shows instead. */
    default List<String> chatShown(List<String> received, List<String> shown) { return shown; }

    /** The background colour (ARGB) of the chat's rows in a frame, given the game's. */
    default int chatBackground(int argb) { return argb; }

    /** How far the chat's newest row has slid in (0 to 1; the game's rows are in at once). */
    default float chatSlide(float progress) { return progress; }

    /** A mouse button on a drawn chat row (its index in what chatShown returned) while the chat screen is open. */
    default void chatClicked(int row, int button, boolean pressed) {}
    /** A tab list row about to be drawn; returns the text it shows instead. */
    default String tabRow(String row) { return row; }

    /** The world of a frame is about to be drawn: the listener may change the view's fog, sky colour and details. */
    default void levelView(LevelRenderer view) {}

    /** A terrain quad as the chunk mesh is built: the listener may change its texture, orientation and light. */
    default void quad(LevelRenderer.Quad quad) {}

    /** Whether a new particle may be added; false drops it. */
    default boolean admitParticle() { return true; }

    /** The crosshair is about to be drawn; true when the listener drew it instead. */
    default boolean crosshair(BufferedImage frame) { return false; }

    /**
     * A part of a vanilla screen (SCRIM, BUTTON, LABEL, FIELD) at x, y, w, h in GUI units is about to be drawn;
     * true when the listener drew it instead.
     */
    default boolean menuPart(String part, Object control, int x, int y, int w, int h, boolean active, boolean hovered,
            String label) {
        return false;
    }

    /** A text field's value after an edit, given the one before this listener. */
    default String edited(String value) { return value; }

    /** Whether joining a server is refused, given the game's blocklist answer before this listener. */
    default boolean blocked(String host, boolean blocked) { return blocked; }

    /** A connection to a server starts, to the address as typed (unresolved). */
    default void connecting(Object key, InetSocketAddress destination) {}

    /** The connection's Netty channel was created, before it connects; called on the network thread. */
    default void channel(Object key, Object channel) {}
}
