/*
 * Registers a per-frame weight callback on the WorldFrameHistory port when enabled, and resets
 * history and clears the callback when disabled.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.render.MotionBlurHistory;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WorldFrameHistory;

final class MotionBlur extends Feature {
   private final MotionBlurHistory history = new MotionBlurHistory();
   private WorldFrameHistory frames;

   MotionBlur(VersionAdapter adapter) {
      super(adapter, "Motion Blur", new Class[]{WorldFrameHistory.class});
      this.define("Strength", 5);
   }

   public void enable() {
      this.frames = (WorldFrameHistory)this.port(WorldFrameHistory.class);
      this.frames.onWorldFrame((token, now) -> {
         // A null token or leaving the world resets history and returns weight 0, so blending
         // restarts from the next valid frame.
         if (token != null && this.game.isInWorld()) {
            return this.history.nextWeight(token, now, this.number("Strength", 1.0D, 10.0D, 1.0D));
         } else {
            this.history.reset();
            return 0.0F;
         }
      });
   }

   public void disable() {
      this.history.reset();
      // frames stays null if enable never ran, so clearing the callback is skipped then.
      if (this.frames != null) {
         this.frames.onWorldFrame(null);
      }

   }
}
