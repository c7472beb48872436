/*
 * Exposes the target HUD: nearest returns the closest eligible target within range as a Target
 * value, and face and heart draw its head and health glyphs on a Canvas. Nearest is a single-pass
 * scan: construct it with the range, call consider once per candidate, then read actor and name.
 */
package neutron.spi.port;

import neutron.spi.Canvas;

/** Port to the target HUD. */
public interface TargetHudAccess
{
    /** The nearest target within range. */
    Target nearest(double range, boolean includeTeammates);

    /** Draws the player head for the given skin texture. */
    void face(Canvas canvas, Object skin, float x, float y, float size);

    /** Draws one heart glyph in its state. */
    void heart(Canvas canvas, HealthIndicatorAccess.Heart heart, float x, float y);

    /**
     * One target, carried as a value: {@code maximum} is the maximum health and
     * {@code absorption} the current absorption.
     */
    final class Target
    {
        /**
         * Opaque entity handle, typed Object here.
         */
        public final Object actor;
        /** Skin texture to draw. */
        public final Object skin;
        public final String name;
        public final float health;
        public final float maximum;
        public final float absorption;

        public Target(Object actor, Object skin, String name,
                float health, float maximum, float absorption)
        {
            this.actor   = actor;
            this.skin    = skin;
            this.name    = name;
            this.health  = health;
            this.maximum = maximum;
            this.absorption = absorption;
        }
    }

    /**
     * The nearest-player scan. The own player, spectators and invisible players
     * are skipped; teammates only while teammate targeting is off; anything
     * beyond the range is skipped. Ties in distance go to the name that sorts
     * first, so equals resolve to one target.
     */
    final class Nearest
    {
        public Object actor;
        public String name;

        private double best;
        private final boolean teammates;

        public Nearest(double range, boolean includeTeammates)
        {
            // Candidates are compared by squared distance, so the range is squared once; range 4
            // admits distanceSquared up to 16 inclusive.
            best      = range * range;
            teammates = includeTeammates;
        }

        public void consider(Object candidate, String candidateName,
                double distanceSquared, boolean camera, boolean friend,
                boolean spectator, boolean invisible)
        {
            if (camera || spectator || invisible)  return;
            if (friend && !teammates)              return;
            // NaN would slip past the later checks, since every comparison with NaN is false, so
            // it is rejected here.
            if (!Double.isFinite(distanceSquared)) return;
            if (distanceSquared < 0.0)             return;
            if (distanceSquared > best)            return;

            // At equal distance the current pick stays unless the candidate's name sorts strictly
            // earlier: two targets at 9.0, "Cat" then "Bob", end on Bob.
            if (distanceSquared == best && actor != null
                    && candidateName.compareTo(name) >= 0) return;

            // best shrinks to this distance, so later candidates must be at least as close to
            // replace this one.
            actor = candidate;
            name  = candidateName;
            best  = distanceSquared;
        }
    }
}
