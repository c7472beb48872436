/*
 * Counts consecutive confirmed hits on one target from hurt-time readings alone. An attack only
 * records a pending attempt holding the target's hurt time at that moment. Each later sample
 * confirms any attempt whose target's hurt time has risen within the window, which extends or
 * restarts the streak. A sample drops everything when the world or player object changes or the
 * player's own hurt time rises. In the tracked variant, a negative hurt time means the entity is
 * gone, so such players, targets and attempts are dropped.
 */
package neutron.core.features.combo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

public final class ComboCounter {
    /**
     * An attempt that no sample confirms within 750 ms is discarded, so late damage from another
     * source is not credited.
     */
    private static final long CONFIRM_WINDOW = TimeUnit.MILLISECONDS.toNanos(750L);
    private final ToIntFunction<Object> hurtTime;
    private final boolean reportsMissingTargets;
    private final List<Attempt> pending = new ArrayList<>();
    private Object world;
    private Object player;
    private int playerHurtTime;
    private Object streakTarget;
    private int count;
    private long lastHit;

    public static ComboCounter forLivingEntities(ToIntFunction<Object> hurtTime) {
        return new ComboCounter(hurtTime, false);
    }

    public static ComboCounter forTrackedEntities(ToIntFunction<Object> hurtTime) {
        return new ComboCounter(hurtTime, true);
    }

    private ComboCounter(ToIntFunction<Object> hurtTime, boolean reportsMissingTargets) {
        this.hurtTime = hurtTime;
        this.reportsMissingTargets = reportsMissingTargets;
    }

    public void attack(Object target, long now) {
        if (reportsMissingTargets && (player == null || target == null || target == player))
            return;
        // Only one attempt per target is kept, so attacking again resets its baseline hurt time
        // and start time.
        pending.removeIf(attempt -> attempt.target == target);
        int hurt = hurtTime.applyAsInt(target);
        if (!reportsMissingTargets || hurt >= 0)
            pending.add(new Attempt(target, hurt, now));
    }

    public void sample(Object world, Object player, long now, long timeout) {
        if (world == null || player == null) {
            clear();
            return;
        }

        int hurt = hurtTime.applyAsInt(player);
        if (reportsMissingTargets && hurt < 0) {
            clear();
            return;
        }
        // A rise in the player's hurt time means they took damage since the last sample, for
        // example 0 then 10, which resets the combo. The first sample after a reset only stores
        // the baseline and confirms nothing.
        if (this.world != world || this.player != player || hurt > playerHurtTime) {
            clear();
            this.world = world;
            this.player = player;
            playerHurtTime = hurt;
            return;
        }
        playerHurtTime = hurt;

        // The streak ends once the timeout has passed since the last confirmed hit, or when a
        // tracked streak target no longer exists.
        if (count > 0 && (now - lastHit >= timeout || (reportsMissingTargets && hurtTime.applyAsInt(streakTarget) < 0))) {
            streakTarget = null;
            count = 0;
        }

        Iterator<Attempt> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Attempt attempt = iterator.next();
            if (now - attempt.started >= CONFIRM_WINDOW) {
                iterator.remove();
                continue;
            }
            int targetHurt = hurtTime.applyAsInt(attempt.target);
            if (reportsMissingTargets && targetHurt < 0) {
                iterator.remove();
                continue;
            }
            // With a baseline of 0 and a reading of 10, the hit is confirmed. A lower or equal
            // reading, such as 10 decaying to 9, becomes the new baseline, so a later rise still
            // counts.
            if (targetHurt > attempt.hurtTime) {
                count = streakTarget == attempt.target ? count + 1 : 1;
                streakTarget = attempt.target;
                lastHit = now;
                iterator.remove();
            } else {
                attempt.hurtTime = targetHurt;
            }
        }
    }

    public int count() {
        return count;
    }

    public void clear() {
        pending.clear();
        world = null;
        player = null;
        playerHurtTime = 0;
        streakTarget = null;
        count = 0;
    }

    private static final class Attempt {
        final Object target;
        final long started;
        int hurtTime;

        Attempt(Object target, int hurtTime, long started) {
            this.target = target;
            this.hurtTime = hurtTime;
            this.started = started;
        }
    }
}
