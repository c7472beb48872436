/*
 * Stand-in version adapter, not a real one: SubtitleFeed over the stand-in game. Each sound the
 * game plays within hearing range of the player (16 blocks, more for louder sounds) reaches the
 * listener with its subtitle as the display name (null when the sound has none) and its position.
 * The listener stands where the player is and faces the camera's way.
 */
package standin.adapter;

import neutron.core.portable.features.a2f.SubtitleHistory;
import neutron.spi.port.SubtitleFeed;
import standin.game.Hooks;

final class SubtitleFeedPort extends Port implements SubtitleFeed {
    private Listener listener;
    private final Hooks sounds = new Hooks() {
        @Override
        public void heard(String id, String subtitle, double[] position, float volume) {
            double[] at = position();
            if (at != null && SubtitleHistory.inRange(position, at, volume)) listener.heard(id, subtitle, position);
        }
    };

    SubtitleFeedPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setListener(Listener listener) {
        mc.hooks.remove(sounds);
        this.listener = listener;
        if (listener != null) mc.hooks.add(sounds);
        say(listener == null ? "listener removed" : "listener set");
    }

    @Override
    public Object world() {
        return mc.level;
    }

    @Override
    public double[] position() {
        return mc.player == null ? null : new double[] {mc.player.x, mc.player.y, mc.player.z};
    }

    @Override
    public float yaw() {
        return mc.player == null ? 0 : mc.renderer.cameraYaw();
    }
}
