/*
 * Wraps a ParticleBudget as a module: enabling fills the budget from the particlesPerTick setting,
 * onTick refills it each tick while enabled, admit spends one unit per non-null particle, and
 * disabling releases the limit so every particle is admitted again.
 */
package neutron.core.module.visual;

import neutron.core.features.renderperformance.ParticleBudget;
import neutron.core.game.GameAccess;
import neutron.core.mapping.Mappings;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.NumberSetting;

/**
 * Caps the number of newly admitted particles per client tick so particle-heavy scenes cannot
 * stall the render thread.
 */
public final class RenderPerformance extends Module {
  public static final String NAME = "Render Performance";

  private final NumberSetting particlesPerTick = register(
      new NumberSetting("Particles per tick", 16, 4096, 16, 256));
  private final ParticleBudget remaining = new ParticleBudget();

  public RenderPerformance(GameAccess game, Object minecraft, Mappings mappings) {
    super(game, NAME, "Limit new particles during bursts.", Category.RENDER);
  }

  @Override
  protected void onEnable() {
    // Fills the budget at once so particles are counted from the moment of enabling, not left
    // unlimited until the next tick.
    onTick();
  }

  /** Replenishes the per-tick particle budget while the module is enabled. */
  public void onTick() {
    if (isEnabled()) {
      // The setting value is cut to an int, so a value of 256 lets 256 particles through until the
      // next refill.
      remaining.reset((int) particlesPerTick.getDouble());
    }
  }

  @Override
  protected void onDisable() {
    remaining.release();
  }

  /**
   * Spends one particle from the budget.
   *
   * @param particle the particle about to be added to the world
   * @return whether the particle may be added; always {@code true} for a {@code null} particle
   */
  public boolean admit(Object particle) {
    if (particle == null) {
      return true;
    }
    return remaining.admit();
  }
}
