/*
 * Camera control over an open replay session: read the camera's and the recorded player's poses,
 * place the camera, spectate a recorded player, list the recorded players, hand the view back to
 * the replay, and hide the game's own HUD. The ReplayPlayback session implements it.
 */
package neutron.spi.port;

import java.util.Map;
import java.util.UUID;

public interface ReplayCamera {
    /** A camera position with look angles and field of view, in world coordinates and degrees. */
    final class Pose {
        public final double x, y, z; public final float yaw, pitch, fov;
        public Pose(double x, double y, double z, float yaw, float pitch, float fov) {
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; this.fov = fov;
        }
    }
    /** The pose the camera shows now. */
    Pose pose() throws Exception;
    /** The recorded player's pose, with the look angles the user's input turns. */
    Pose playerPose() throws Exception;
    /** Places the camera until restoreView. */
    void applyPose(Pose pose) throws Exception;
    /** Returns false when the player is not in the replayed world. */
    boolean spectate(UUID player) throws Exception;
    /** Recorded players by id, with their names. */
    Map<UUID, String> players() throws Exception;
    /** Returns the view to the recorded camera. */
    void restoreView() throws Exception;
    void hideVanillaHud(boolean hidden) throws Exception;
}
