/*
 * Stand-in version adapter, not a real one: the particle changer settings the game's particles
 * are drawn with, kept and printed. The core hands them over in its settings' order (the port's
 * parameter names say otherwise; the caller is followed): multiplier, scale, overlay colour on and
 * its colour, the hidden kinds and the always-shown strike effects. clear goes back to the game's
 * own particles.
 */
package standin.adapter;

import java.util.ArrayList;
import java.util.List;

import neutron.spi.port.ParticleChangerAccess;

final class ParticleChangerPort extends Port implements ParticleChangerAccess {
    private String particles = "game's own";

    ParticleChangerPort(StandInAdapter adapter) {
        super(adapter);
    }

    @Override
    public void configure(float multiplier, float scale, boolean overlayColor, int color, boolean hideAll,
            boolean hideBlocks, boolean hideHits, boolean hideExplosions, boolean hideSmoke, boolean hideFirstPerson,
            boolean alwaysCrit, boolean alwaysEnchant) {
        List<String> hidden = new ArrayList<>();
        if (hideAll) hidden.add("all");
        if (hideBlocks) hidden.add("block break");
        if (hideHits) hidden.add("hit");
        if (hideExplosions) hidden.add("explosion");
        if (hideSmoke) hidden.add("smoke");
        if (hideFirstPerson) hidden.add("first-person potion");
        particles = "multiplier " + multiplier + " scale " + scale + " colour "
                + (overlayColor ? String.format("%08x", color) : "own") + " hidden " + hidden
                + (alwaysCrit ? " always crit" : "") + (alwaysEnchant ? " always enchant" : "");
        say(particles);
    }

    @Override
    public void clear() {
        particles = "game's own";
        say("clear");
    }
}
