/*
 * Switches the camera to the front-facing third-person view and later restores the perspective it
 * replaced. Each frame, frame() picks the focused player only when in the world with no screen
 * open and freelook off, then hands it to update() with the current key state. update() always
 * undoes the previous frame's override first, then decides whether to snap and, if so, saves the
 * current perspective and its settings object before writing the front view. The override
 * therefore lasts only from one update to the next, and the saved fields must stay paired with
 * that restore.
 */
package neutron.core.module.mods.snaplook;

import neutron.core.game.GameAccessImpl;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;

import org.lwjgl.input.Keyboard;

/**
 * Snaplook -- while its key is held (or after it is toggled on) the view becomes
 * the front-facing third-person camera, letting you look behind the player.
 */
public final class SnaplookModule extends Module {
    private static final int FRONT_VIEW = 2;

    /** Camera operations the module relies on. */
    public interface CameraAccess {
        Object focusedPlayer();

        Object settings();

        int perspective(Object settings);

        void setPerspective(Object settings, int perspective);

        void refreshTerrain();
    }

    private final KeybindSetting key = register(new KeybindSetting("Snaplook Key", 47));
    private final BoolSetting toggle = register(new BoolSetting("Toggle", false));
    private final GameAccessImpl client;
    private final CameraAccess access;

    private boolean keyWasDown;
    private Object activePlayer;
    /**
     * Non-null only while a perspective write is waiting to be undone; restoring targets this
     * exact settings object rather than a fresh access.settings() result.
     */
    private Object overriddenSettings;
    private int previousPerspective;

    public SnaplookModule(GameAccessImpl game, CameraAccess access) {
        super(game, "Snaplook", "Look behind you with the front-facing third-person camera", Category.RENDER);
        this.client = game;
        this.access = access;
    }

    /** Call once per frame. */
    public void frame(boolean displayActive, boolean freelookActive) {
        Object player = null;
        if (displayActive && !freelookActive && client.isInWorld() && !client.hasOpenScreen()) {
            player = access.focusedPlayer();
        }
        update(player, keyDown());
    }

    void update(Object player, boolean down) {
        restorePerspective();
        // True only on the frame the key goes from up to down.
        boolean edge = down && !keyWasDown;
        keyWasDown = down;

        boolean sameFocus = activePlayer != null && activePlayer == player;
        boolean shouldSnap;
        // Toggle trace: first press gives sameFocus false, edge true, so snap; later frames give
        // true, false, so it stays; the next press gives true, true, so it ends.
        if (toggle.isOn()) {
            // In toggle mode each new press flips the view for the same player.
            shouldSnap = sameFocus != edge;
        } else {
            // In hold mode a press starts the view, and holding keeps it only while the same
            // player stays focused; a focus change mid-hold ends it until the next press.
            shouldSnap = down && (sameFocus || edge);
        }
        if (player == null || !shouldSnap) {
            shouldSnap = false;
        }

        // Set before writing so terrain refreshes only when the snapped player actually changes.
        setActivePlayer(shouldSnap ? player : null);
        if (shouldSnap) {
            Object settings = access.settings();
            previousPerspective = access.perspective(settings);
            overriddenSettings = settings;
            access.setPerspective(settings, FRONT_VIEW);
        }
    }

    /** Whether the front view is currently in effect. */
    public boolean active() {
        return activePlayer != null;
    }

    public int perspective(int fallback) {
        return active() ? FRONT_VIEW : fallback;
    }

    public void restorePerspective() {
        if (overriddenSettings != null) {
            access.setPerspective(overriddenSettings, previousPerspective);
            overriddenSettings = null;
        }
    }

    /** Called on screen transitions; an opened screen ends the front view. */
    public void screenChanged() {
        // Passing null ends the view but still records the key state, so a key held through the
        // screen is not read as a new press.
        if (client.hasOpenScreen()) {
            update(null, keyDown());
        }
    }

    @Override
    protected void onEnable() {
        // Seeds the previous state so a key already held at enable is not counted as a press.
        keyWasDown = keyDown();
    }

    @Override
    protected void onDisable() {
        restorePerspective();
        setActivePlayer(null);
    }

    private void setActivePlayer(Object next) {
        if (activePlayer != next) {
            activePlayer = next;
            access.refreshTerrain();
        }
    }

    private boolean keyDown() {
        int code = key.get();
        // Only codes 1 to 255 are polled, and only once the keyboard exists.
        return code > 0 && code < 256 && Keyboard.isCreated() && Keyboard.isKeyDown(code);
    }
}
