/*
 * Connects the combat feed to a tracked-entity ComboCounter, which drops targets whose hurt ticks
 * are negative. The attack listener is installed on enable and removed on disable, ticks sample
 * the counter, and the HUD draws its count.
 */
package neutron.core.portable.features.a2f;

import neutron.core.features.combo.ComboCounter;
import neutron.core.ui.hud.HudLayout;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.CombatFeed;

/**
 * Combo — a counter of consecutive hits on one target, reset once you take damage.
 * The combat feed reports attacked targets and supplies the world, player and hurt times
 * needed to attribute hits.
 */
final class Combo extends HudFeature {
    private final CombatFeed port;
    private final ComboCounter hits;

    Combo(CombatFeed port) {
        super("Combo", CombatFeed.class, Plate.COUNTER, HudLayout.Anchor.LEFT, 24, 190, 4, 75, 8, 5, true,
                "Combo", "{value} {label}", 12);
        this.port = port;
        this.hits = ComboCounter.forTrackedEntities(port::hurtTicks);
        counterDefaults(28);
        define("Timeout (s)", 3);
    }

    @Override public void enable() { port.setAttackListener(this::attack); }

    @Override public void disable() {
        port.setAttackListener(null);
        // The streak is cleared when the feature is disabled, so re-enabling starts from zero.
        hits.clear();
    }

    @Override public void tick() {
        hits.sample(port.world(), port.player(), System.nanoTime(), timeoutNanos());
    }

    private long timeoutNanos() { return (long) (number("Timeout (s)", 0.5, 10.0, 0.5) * 1e9); }

    private void attack(Object target) {
        long now = System.nanoTime();
        // Sampling runs before the attempt is added, so a reset in this sample does not discard
        // the new attempt.
        hits.sample(port.world(), port.player(), now, timeoutNanos());
        hits.attack(target, now);
    }

    @Override public void hud(Canvas c, Frame f) {
        counter(c, f, Integer.toString(hits.count()), false);
    }
}
