/*
 * Connects the freelook camera to the game: frame polls the bound key and the focused player each
 * frame to start or stop orbiting, turn routes mouse deltas into the camera for that same player,
 * and yaw, pitch and perspective substitute the camera's values for the game's while orbiting.
 * Terrain is refreshed on every start and stop, and orbiting ends whenever the focused player
 * changes or the module is disabled.
 */
package neutron.core.module.mods.freelook;

import neutron.core.features.freelook.FreelookCamera;
import neutron.core.game.GameAccessImpl;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;

import org.lwjgl.input.Keyboard;

/** Lets the player orbit the camera without changing body facing. */
public final class FreelookModule extends Module {

    private final GameAccessImpl client;
    private final RenderAccess.Freelook access;

    private final KeybindSetting key = register(new KeybindSetting("Freelook Key", Keyboard.KEY_LMENU));
    private final BoolSetting toggle = register(new BoolSetting("Toggle", false));
    private final BoolSetting invertPitch = register(new BoolSetting("Invert Pitch", false));
    private final BoolSetting invertYaw = register(new BoolSetting("Invert Yaw", false));
    private final BoolSetting smooth = register(new BoolSetting("Smooth Camera", true));
    private final ModeSetting perspective = register(new ModeSetting(
            "Perspective", new String[]{"Rear", "Front"}, "Rear"));

    private final FreelookCamera camera = new FreelookCamera();
    /**
     * Player the orbit began on; it is compared by identity, so any change of focus ends the
     * orbit.
     */
    private Object orbitingPlayer;

    public FreelookModule(GameAccessImpl game, RenderAccess.Freelook access) {
        super(game, "Freelook", "Orbit the camera without turning the player", Category.RENDER);
        client = game;
        this.access = access;
    }

    /** Polls the freelook key each frame and starts or stops orbiting the focused player. */
    public void frame(boolean displayActive) {
        int keyCode = key.get();
        // Only codes above KEY_NONE and below 256 are polled, and only once the keyboard exists.
        boolean keyCreated = keyCode > Keyboard.KEY_NONE && keyCode < 256 && Keyboard.isCreated();
        boolean keyDown = keyCreated && Keyboard.isKeyDown(keyCode);
        // Null when out of a world, behind an open screen or with the display inactive, which also
        // makes wantsActivation report unavailable.
        Object player = keyCreated && displayActive && game.isInWorld()
                && !client.hasOpenScreen() ? access.focusedPlayer() : null;
        if (camera.active() && orbitingPlayer != player) {
            stop();
        }

        // Called every frame, even when stopping, so the camera's press tracking stays current; in
        // hold mode a held key restarts orbiting on a newly focused player at once.
        if (!camera.wantsActivation(player != null, keyDown, toggle.isOn())) {
            stop();
        } else if (!camera.active()) {
            access.refreshTerrain();
            camera.start(access.yaw(player), access.pitch(player), System.nanoTime());
            orbitingPlayer = player;
        }
    }

    public boolean turn(Object player, float deltaX, float deltaY) {
        // False tells the caller the deltas were not consumed.
        if (!camera.active() || player != orbitingPlayer) {
            return false;
        }
        camera.turnMouseDeltas(deltaX, deltaY, invertYaw.isOn(), invertPitch.isOn(),
                smooth.isOn(), System.nanoTime());
        return true;
    }

    public float yaw(float vanillaYaw) {
        return camera.active() ? camera.yaw() : vanillaYaw;
    }

    public float pitch(float vanillaPitch) {
        return camera.active() ? camera.pitch() : vanillaPitch;
    }

    public int perspective(int vanillaPerspective) {
        // Front maps to 2 and any other mode to 1.
        return camera.active()
                ? ("Front".equals(perspective.get()) ? 2 : 1)
                : vanillaPerspective;
    }

    public boolean active() {
        return camera.active();
    }

    @Override
    protected void onDisable() {
        stop();
    }

    private void stop() {
        // Guarded so terrain is refreshed only on a real stop.
        if (camera.active()) {
            camera.stop();
            orbitingPlayer = null;
            access.refreshTerrain();
        }
    }
}
