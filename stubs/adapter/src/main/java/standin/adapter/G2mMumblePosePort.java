/*
 * Stand-in version adapter, not a real one: G2mMumblePose over the stand-in game. The avatar stands
 * at the player's feet and the camera at its eyes (1.62 blocks up), both facing the way the player
 * looks, with the top vector square to it in the vertical plane; world coordinates as the game has
 * them. The remote address is the server's, or "" in singleplayer. Null outside a world.
 */
package standin.adapter;

import net.minecraft.client.player.LocalPlayer;
import neutron.spi.port.G2mMumblePose;

final class G2mMumblePosePort extends Port implements G2mMumblePose {

    G2mMumblePosePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Pose avatar() {
        return pose(0);
    }

    @Override
    public Pose camera() {
        return pose(1.62);
    }

    private Pose pose(double eyes) {
        LocalPlayer p = mc.player;
        if (mc.level == null || p == null) return null;
        double yaw = Math.toRadians(p.yaw), pitch = Math.toRadians(p.pitch);
        return new Pose(p.x, p.y + eyes, p.z, -Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch),
                -Math.sin(yaw) * Math.sin(pitch), Math.cos(pitch), Math.cos(yaw) * Math.sin(pitch));
    }

    @Override
    public String remoteAddress() {
        return mc.serverAddress == null ? "" : mc.serverAddress;
    }
}
