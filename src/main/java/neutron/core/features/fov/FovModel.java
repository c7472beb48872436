/*
 * Rebuilds the world FOV in degrees so each movement effect's share can be reshaped on its own.
 * adjusted divides the sprint, speed and slowness modifiers out of the speed ratio, passes each
 * one's degree change through its operator, adds flying and bow changes, and offsets vanilla times
 * base by the difference from the unreshaped value.
 */
package neutron.core.features.fov;

import java.util.function.DoubleUnaryOperator;

public final class FovModel {
	private FovModel() {}

	public static float adjusted(float vanilla, float base, double ratio, double baseRatio, double sprint,
			double speed, double slow, boolean flying, int drawTicks, DoubleUnaryOperator sprintEffect,
			DoubleUnaryOperator speedEffect, DoubleUnaryOperator slowEffect, DoubleUnaryOperator flyingEffect,
			DoubleUnaryOperator bowEffect) {
		// Strip the movement modifiers to get the neutral speed ratio, then reapply each through its effect
		double multiplier = (1.0 + sprint) * (1.0 + speed) * (1.0 + slow);
		// A product of zero or less, such as slow at -1, falls back to baseRatio instead of
		// dividing.
		double neutral = multiplier > 0.0 ? ratio / multiplier : baseRatio;
		double adjusted = movement(neutral, sprint, base, sprintEffect);
		adjusted = movement(adjusted, speed, base, speedEffect);
		adjusted = movement(adjusted, slow, base, slowEffect);
		double unscaled = base * (1.0 + ratio) * 0.5, degrees = base * (1.0 + Math.max(0.0, adjusted)) * 0.5;
		if (flying) {
			degrees += flyingEffect.applyAsDouble(degrees * 0.1);
			unscaled *= 1.1;
		}
		float bow = bowDelta(drawTicks);
		degrees += bowEffect.applyAsDouble(degrees * bow);
		// With identity operators the chain rebuilds ratio exactly, so degrees equals unscaled and
		// the result is vanilla times base.
		float result = (float) (vanilla * base + (degrees - unscaled * (1.0F + bow)));
		return Float.isFinite(result) ? result : vanilla * base;
	}

	private static double movement(double ratio, double amount, float base, DoubleUnaryOperator mitigator) {
		// The operator sees the change in degrees, half of base per unit of ratio, and its answer
		// is turned back into ratio.
		return amount == 0.0 ? ratio : ratio + 2.0 * mitigator.applyAsDouble(ratio * amount * base * 0.5) / base;
	}

	public static float bowDelta(int ticks) {
		float progress = Math.max(0.0F, Math.min(1.0F, ticks / 20.0F));
		return -0.15F * progress * progress;
	}
}
