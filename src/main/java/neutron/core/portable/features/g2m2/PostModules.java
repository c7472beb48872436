/*
 * Registers the world post-effect modules and defines LiveEffect, their shared base, which needs
 * the post effects, frames and inputs ports. enable fetches all three, throwing
 * IllegalStateException if any is missing, and then adds the effect to the frames as a Runnable.
 * disable removes it, calls the subclass clear and forgets the frames; detach does the same.
 */
package neutron.core.portable.features.g2m2;

import java.util.function.BooleanSupplier;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.WorldPostEffects;
import neutron.spi.port.WorldPostFrames;
import neutron.spi.port.WorldPostInputs;

/** Modules that draw world post-processing effects. */
public final class PostModules {
    private PostModules() {}

    /** Adds every world post-effect module to the session. */
    public static void register(PortableSession session, VersionAdapter adapter,
                                BooleanSupplier editing) {
        // Only MenuBlur receives the editing flag.
        session.register(new MenuBlur(adapter, editing));
        session.register(new ColorSaturation(adapter));
        session.register(new DamageTint(adapter));
    }

    abstract static class LiveEffect extends Feature implements Runnable {
        WorldPostEffects effects;
        WorldPostFrames frames;
        WorldPostInputs inputs;

        LiveEffect(VersionAdapter adapter, String name) {
            super(adapter, name, WorldPostEffects.class, WorldPostFrames.class,
                    WorldPostInputs.class);
        }

        @Override public void enable() {
            effects = port(WorldPostEffects.class);
            inputs = port(WorldPostInputs.class);
            frames = port(WorldPostFrames.class);
            // Registration comes last, so the effects and inputs fields are already set once the
            // frames hold this effect.
            frames.add(this);
        }

        @Override public void disable() {
            // A null frames means the effect was never enabled or is already disabled, so repeated
            // disable or detach calls do nothing.
            if (frames == null) return;
            frames.remove(this);
            clear();
            frames = null;
        }

        @Override public void detach() { disable(); }
        abstract void clear();
    }
}
