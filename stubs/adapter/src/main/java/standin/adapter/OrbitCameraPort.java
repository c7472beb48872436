/*
 * Stand-in version adapter, not a real one: OrbitCameraAccess over the stand-in game. The turn
 * handler sees each mouse turn in degrees first and keeps the player from turning when it answers
 * true; an orbit points the game's camera at the given angles from behind or in front of the
 * player, and clearing it gives the player's own view back. The focused session is the joined
 * world while the window has the focus.
 */
package standin.adapter;

import java.util.Locale;

import net.minecraft.client.renderer.GameRenderer;
import neutron.spi.port.OrbitCameraAccess;
import standin.game.Hooks;

final class OrbitCameraPort extends Port implements OrbitCameraAccess {
    private TurnHandler handler;
    private final Hooks turns = new Hooks() {
        @Override
        public boolean turn(float deltaYaw, float deltaPitch) {
            return handler.turn(deltaYaw, deltaPitch);
        }
    };

    OrbitCameraPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public Object focusedSession() {
        return mc.focused ? mc.level : null;
    }

    @Override
    public void setTurnHandler(TurnHandler handler) {
        mc.hooks.remove(turns);
        this.handler = handler;
        if (handler != null) mc.hooks.add(turns);
        say(handler == null ? "turn handler removed" : "turn handler set");
    }

    @Override
    public void setOrbit(float yaw, float pitch, boolean front) {
        GameRenderer r = mc.renderer;
        String perspective = front ? "front" : "back";
        if (r.orbit && r.cameraYaw == yaw && r.cameraPitch == pitch && r.perspective.equals(perspective)) return;
        r.orbit = true;
        r.cameraYaw = yaw;
        r.cameraPitch = pitch;
        r.perspective = perspective;
        say(String.format(Locale.ROOT, "orbit yaw %.1f pitch %.1f %s", yaw, pitch, perspective));
    }

    @Override
    public void clearOrbit() {
        mc.renderer.orbit = false;
        mc.renderer.perspective = "first";
        say("orbit cleared: the camera follows the player");
    }

    @Override
    public float playerYaw() {
        return mc.player.yaw;
    }

    @Override
    public float playerPitch() {
        return mc.player.pitch;
    }

    @Override
    public String state() {
        return mc.renderer.toString();
    }
}
