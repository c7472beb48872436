/*
 * Applies the same limit through a port: while enabled it installs its admit method on the
 * ParticleAdmission port, removes it on disable, and refills its ParticleBudget from the
 * configured budget on each tick.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.features.renderperformance.ParticleBudget;
import neutron.spi.port.ParticleAdmission;

final class ParticleLimiter extends RenderFeature {
  private final ParticleAdmission port;
  private final ParticleBudget remaining = new ParticleBudget();
  /**
   * Stays 0 until configure runs, so a tick before that admits no particles.
   */
  private int budget;

  ParticleLimiter(ParticleAdmission port) {
    super("Render Performance", ParticleAdmission.class);
    this.port = port;
  }

  @Override
  public void configure(Map<String, Object> values) {
    budget = (int) number(values, "Particles per tick", 16D, 4096D, 16D, 256D);
  }

  @Override
  public void tick() {
    remaining.reset(budget);
  }

  @Override
  public void enable() {
    tick();
    port.setAdmission(this::admit);
  }

  @Override
  public void disable() {
    remaining.release();
    port.setAdmission(null);
  }

  private boolean admit() {
    return remaining.admit();
  }
}
