/*
 * Holds one sampled reading of an actor's motion in the actor's own frame of reference, used as
 * input to cosmetic animation. Callers either pass the values straight to the constructor or
 * derive them from a world velocity, yaw and walk cycle through fromChase. Either way, any value
 * that is not finite is stored as zero.
 */
package neutron.core.portable.cosmetics;

/** Immutable sampled local motion. Non-finite inputs are stored as zero. */
public final class ActorMotion {
	public final float forward;
	public final float side;
	public final float lift;
	public final float stride;
	public final boolean crouching;
	public final boolean blocking;
	/** True when a raised shield follows the left arm instead of the right. */
	public final boolean leftArm;

	public ActorMotion(float forward, float side, float lift, float stride, boolean crouching,
	                   boolean blocking, boolean leftArm) {
		this.forward = finite(forward);
		this.side = finite(side);
		this.lift = finite(lift);
		this.stride = finite(stride);
		this.crouching = crouching;
		this.blocking = blocking;
		this.leftArm = leftArm;
	}

	/**
	 * Converts a world-space velocity into body-space forward/side/lift, scaled by 16, using the
	 * yaw given in degrees. The stride is a sine of the walk position scaled by the walk amount.
	 */
	public static ActorMotion fromChase(double velocityX, double velocityY, double velocityZ,
	                                    double yawDegrees, double walkPosition, double walkSpeed,
	                                    boolean crouching, boolean blocking, boolean leftArm) {
		// With yaw 0, sin is 0 and cos is 1, so forward is -velocityZ * 16 and side is -velocityX
		// * 16. For example, velocityZ -0.25 gives forward 4.
		final double radians = Math.toRadians(yawDegrees);
		final double sin = Math.sin(radians);
		final double cos = Math.cos(radians);
		final float forward = (float) ((velocityX * sin - velocityZ * cos) * 16.0);
		final float side = (float) ((-velocityX * cos - velocityZ * sin) * 16.0);
		final float lift = (float) (velocityY * 16.0);
		// The cadence is zero whenever walkSpeed is zero. Otherwise it swings between -32 *
		// walkSpeed and +32 * walkSpeed as walkPosition advances.
		final float cadence = (float) (Math.sin(walkPosition * 6.0) * 32.0 * walkSpeed);
		return new ActorMotion(forward, side, lift, cadence, crouching, blocking, leftArm);
	}

	private static float finite(float value) { return Float.isFinite(value) ? value : 0; }
}
