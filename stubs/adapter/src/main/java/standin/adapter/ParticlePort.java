/*
 * Stand-in version adapter, not a real one: ParticleAdmission over the stand-in game. While an
 * admission is set, every particle the world adds asks it first; each tick that offered particles
 * prints how many were admitted when that changed.
 */
package standin.adapter;

import java.util.function.BooleanSupplier;

import neutron.spi.port.ParticleAdmission;
import standin.game.Hooks;

final class ParticlePort extends Port implements ParticleAdmission {
    private BooleanSupplier admission;
    private int offered, admitted;
    private String last;
    private final Hooks particles = new Hooks() {
        @Override
        public boolean admitParticle() {
            offered++;
            boolean admit = admission.getAsBoolean();
            if (admit) admitted++;
            return admit;
        }

        @Override
        public void tick() {
            if (admission == null) return;
            String line = admitted + " of " + offered + " particles admitted this tick";
            if (offered > 0 && !line.equals(last)) say(last = line);
            offered = admitted = 0;
        }
    };

    ParticlePort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void setAdmission(BooleanSupplier admission) {
        mc.hooks.remove(particles);
        this.admission = admission;
        last = null;
        offered = admitted = 0;
        if (admission != null) mc.hooks.add(particles);
        say(admission == null ? "admission removed: every particle" : "admission set");
    }

    @Override
    public String state() {
        return "admission " + (admission == null ? "none" : "set") + ", last: " + last + ", alive="
                + mc.levelRenderer.particles.size();
    }
}
