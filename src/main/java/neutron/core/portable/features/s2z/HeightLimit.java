/*
 * Shows a square plane at the top build limit of the current world, centred over the player's
 * block, once the player is within the chosen distance below it. The limit comes from the world's
 * minimum y plus its height, read through DebugWorldAccess. show is sent only when the plane moves,
 * and clear once when it should no longer be visible.
 */
package neutron.core.portable.features.s2z;

import java.util.Arrays;

import neutron.core.module.settings.NumberSetting;
import neutron.core.portable.features.render.DebugWorldAccess;
import neutron.spi.VersionAdapter;
import neutron.spi.state.PlayerState;

/** Marks the build-height limit near the player. */
final class HeightLimit extends Feature {
    private final NumberSetting distance = register(new NumberSetting("Show Distance", 1, 64, 1, 8));
    private final NumberSetting size = register(new NumberSetting("Plane Size", 3, 33, 2, 9));
    /** The plane last shown, as block x, limit y and block z plus size; null while none is shown. */
    private int[] shown;

    HeightLimit(VersionAdapter adapter) {
        super(adapter, "Height Limit", HeightPlane.class, DebugWorldAccess.class);
    }

    @Override public void tick() {
        DebugWorldAccess world = port(DebugWorldAccess.class);
        Object handle = game.isInWorld() ? world.world() : null;
        PlayerState player = handle == null ? null : game.playerState();
        if (player == null) {
            hide();
            return;
        }
        int limit = world.minY(handle) + world.height(handle);
        if (limit - player.y > distance.get()) {
            hide();
            return;
        }
        int[] plane = {(int) Math.floor(player.x), limit, (int) Math.floor(player.z), size.get().intValue()};
        if (shown != null && Arrays.equals(shown, plane)) return;
        // The plane is centred on the middle of the player's block.
        port(HeightPlane.class).show(plane[0] + 0.5, limit, plane[2] + 0.5, plane[3], plane[3]);
        shown = plane;
    }

    private void hide() {
        if (shown != null) port(HeightPlane.class).clear();
        shown = null;
    }

    @Override public void disable() { hide(); }
}
