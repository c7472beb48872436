/*
 * Feeds each world frame to an OpenGL motion-blur backend with the current nanosecond clock and
 * the strength setting, and closes the backend on disable or after the player leaves the world so
 * old frame history is not blended later.
 */
package neutron.core.module.mods.motionblur;

import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;
import neutron.core.ui.render.OpenGlMotionBlur;

public final class MotionBlurModule extends Module {
   private final NumberSetting strength = (NumberSetting)this.register(new NumberSetting("Strength", 1.0D, 10.0D, 1.0D, 5.0D));
   private final RenderAccess.MotionBlur access;
   private final OpenGlMotionBlur backend = new OpenGlMotionBlur();

   public MotionBlurModule(GameAccess game, RenderAccess.MotionBlur access) {
      super(game, "Motion Blur", "Blend recent world frames into motion trails", Category.RENDER);
      this.access = access;
   }

   /**
    * Called every tick; the hasHistory check limits closing to when frames have been stored while
    * outside a world.
    */
   public void onTick() {
      if (this.backend.hasHistory() && !this.game.isInWorld()) {
         this.backend.close();
      }

   }

   protected void onDisable() {
      this.backend.close();
   }

   public void apply() {
      try {
         // System.nanoTime is monotonic, so the spacing between frames does not depend on
         // wall-clock changes.
         this.backend.frame(this.access.world(), System.nanoTime(), this.strength.getDouble());
      } catch (RuntimeException | LinkageError error) {
         // A failing render backend turns the module off before the error propagates
         this.setEnabled(false);
         throw error;
      }
   }
}
