/*
 * Moves a free camera whose rotation follows the change in the player's look angles between steps,
 * while keys translate it relative to its own yaw.
 */
package neutron.core.replay.modern;

import neutron.spi.InputBackend;
import neutron.spi.port.ReplayCamera;

final class ReplayFlight {
   private double x;
   private double y;
   private double z;
   private float yaw;
   private float pitch;
   private float lastPlayerYaw;
   private float lastPlayerPitch;
   private float speed = 1f;

   ReplayFlight(ReplayCamera.Pose view, ReplayCamera.Pose player) {
      x = view.x; y = view.y; z = view.z; yaw = view.yaw; pitch = view.pitch;
      lastPlayerYaw = player.yaw; lastPlayerPitch = player.pitch;
   }

   /**
    * Each step multiplies speed by 1.25, clamped to 0.05–64; two steps up from 1 give 1.5625.
    */
   void speed(double steps) { speed = (float) Math.max(0.05, Math.min(64, speed * Math.pow(1.25, steps))); }
   ReplayCamera.Pose step(ReplayCamera.Pose player, InputBackend input) {
      // Only the player's turn since the last step is applied, so the camera keeps its own
      // heading. Pitch is clamped to ±90.
      yaw += (player.yaw - lastPlayerYaw) % 360;
      pitch = Math.max(-90, Math.min(90, pitch + player.pitch - lastPlayerPitch));
      lastPlayerYaw = player.yaw; lastPlayerPitch = player.pitch;
      if (input != null) {
         // Key codes: W/S, A/D, space and left/right shift
         int forward = axis(input.down(17), input.down(31));
         int left = axis(input.down(30), input.down(32));
         int up = axis(input.down(57),
            input.down(42) || input.down(54));
         // Dividing by the input vector's length keeps diagonal movement at speed; forward plus
         // left moves speed/√2 along each axis.
         double length = Math.sqrt(forward * forward + left * left + up * up);
         if (length > 0) {
            double step = speed / length;
            double angle = Math.toRadians(yaw);
            // At yaw 0, forward adds to z and left adds to x; at yaw 90, forward subtracts from x.
            x += (left * Math.cos(angle) - forward * Math.sin(angle)) * step;
            z += (forward * Math.cos(angle) + left * Math.sin(angle)) * step;
            y += up * step;
         }
      }
      return new ReplayCamera.Pose(x, y, z, yaw, pitch, player.fov);
   }
   private static int axis(boolean positive, boolean negative) {
      return (positive ? 1 : 0) - (negative ? 1 : 0);
   }
}
