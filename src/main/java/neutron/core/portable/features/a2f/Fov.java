/*
 * Reshapes world FOV through FovModel as the world FOV policy of a port. The host calls sample
 * with the camera, its prior multiplier and speed ratios and modifier amounts it has already read,
 * then calls degrees with partial ticks. Both calls share sampledPlayer, previous, current and
 * target: sample moves current halfway to a target multiplier of Base FOV, and degrees blends
 * toward it. Settings are read by name through define, on and number.
 */
package neutron.core.portable.features.a2f;

import neutron.core.features.fov.FovModel;
import neutron.spi.port.WorldFovAccess;

final class Fov extends Feature implements WorldFovAccess.Policy {
	private final WorldFovAccess port;
	private Object sampledPlayer;
	private float previous;
	private float current;
	private float target;
	private final Effect sprint = new Effect("Sprint");
	private final Effect movement = new Effect("Potion");
	private final Effect flying = new Effect("Flying");
	private final Effect bow = new Effect("Bow");

	Fov(WorldFovAccess port) {
		super("FOV", WorldFovAccess.class);
		this.port = port;
		define("Static FOV", false);
		define("Smooth FOV", true);
		define("Custom State FOVs", false);
		for (String key : new String[] { "Base FOV", "Sprint FOV", "Speed I FOV", "Speed II FOV",
				"Slowness FOV", "Flying FOV" })
			define(key, 70);
	}

	@Override
	public void enable() {
		// While registered, the port routes sample and degrees calls here; clearing the policy and
		// sampledPlayer hands FOV back to the host.
		port.setPolicy(this);
	}

	@Override
	public void disable() {
		port.setPolicy(null);
		sampledPlayer = null;
	}

	private boolean customizing() {
		return on("Custom State FOVs") || sprint.customized() || movement.customized() || flying.customized()
				|| bow.customized();
	}

	@Override
	public void sample(Object camera, float vanilla, float prior, double ratio, double baseRatio, double sprintAmount,
			double speedAmount, double slowAmount, boolean inFlight, int drawTicks) {
		if (camera == null || !Float.isFinite(vanilla) || on("Static FOV") || !customizing()) {
			sampledPlayer = null;
			return;
		}
		float base = number("Base FOV", 30.0, 110.0, 1.0);
		// A new camera starts from the caller's prior multiplier rather than this object's
		// smoothing.
		float from = camera == sampledPlayer ? current : prior;
		previous = Float.isFinite(from) && from > 0 ? from : 1.0F;
		float adjusted = adjustedDegrees(vanilla, base, ratio, baseRatio, sprintAmount, speedAmount, slowAmount,
				inFlight, drawTicks);
		// Stored relative to base, e.g. 77 degrees at base 70 gives 1.1; from 1.0, current becomes
		// 1.05.
		target = clamp(adjusted, 1.0F, 179.0F) / base;
		current = interpolate(previous, target, 0.5F);
		sampledPlayer = camera;
	}

	@Override
	public float degrees(Object camera, float vanilla, float vanillaBase, float partialTicks) {
		float base = number("Base FOV", 30.0, 110.0, 1.0);
		// A different camera or static mode drops the sample, so stale multipliers are never
		// applied to it.
		if (camera != sampledPlayer || on("Static FOV"))
			sampledPlayer = null;
		if (on("Static FOV"))
			return base;
		if (sampledPlayer != null && customizing())
			return base * (on("Smooth FOV") ? interpolate(previous, current, partialTicks) : target);
		// Rescales vanilla to the chosen base, e.g. vanilla 77 with a vanilla base of 70 and Base
		// FOV 90 gives 99.
		return vanillaBase > 0 ? vanilla * (base / vanillaBase) : vanilla;
	}

	float adjustedDegrees(float vanilla, float base, double ratio, double baseRatio, double sprintAmount,
			double speedAmount, double slowAmount, boolean inFlight, int drawTicks) {
		String speedTarget = Math.abs(speedAmount - 0.2) < 1.0E-6 ? "Speed I FOV"
				: Math.abs(speedAmount - 0.4) < 1.0E-6 ? "Speed II FOV" : null;
		return FovModel.adjusted(vanilla, base, ratio, baseRatio, sprintAmount, speedAmount,
				slowAmount, inFlight, drawTicks, v -> sprint.adjust(v, base, "Sprint FOV"),
				v -> movement.adjust(v, base, speedTarget), v -> movement.adjust(v, base, "Slowness FOV"),
				v -> flying.adjust(v, base, "Flying FOV"), v -> bow.adjust(v, base, null));
	}

	static float interpolate(float from, float to, float fraction) {
		return from + (to - from) * fraction;
	}

	private static double adjustDelta(double vanillaDelta, float scale, float min, float max) {
		// Ordering the bounds first lets swapped min and max still clamp, e.g. delta 20 at scale
		// 1.5 between -10 and 25 gives 25.
		return Math.max(Math.min(min, max), Math.min(Math.max(min, max), vanillaDelta * scale));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private final class Effect {
		final String dynamic, scale, min, max;

		Effect(String label) {
			dynamic = "Dynamic " + label;
			scale = label + " Scale";
			min = label + " Min Change";
			max = label + " Max Change";
			// Defaults match what customized compares against, so a fresh Effect alone does not
			// make customizing true.
			define(dynamic, true);
			define(scale, 1);
			define(min, -180);
			define(max, 180);
		}

		boolean customized() {
			return !on(dynamic) || number(scale, 0.0, 5.0, 0.05) != 1.0F
					|| number(min, -180.0, 180.0, 0.5) != -180.0F
					|| number(max, -180.0, 180.0, 0.5) != 180.0F;
		}

		double adjust(double vanilla, float base, String state) {
			if (!on(dynamic))
				return 0.0;
			float factor = number(scale, 0.0, 5.0, 0.05);
			// A zero factor removes the change; a zero vanilla delta with no state setting has
			// nothing to reshape.
			if (factor == 0.0F || vanilla == 0.0 && state == null)
				return 0.0;
			// With custom states on, the named state FOV minus base replaces the vanilla delta,
			// e.g. Flying FOV 80 at base 70 gives 10.
			double delta = on("Custom State FOVs") && state != null ? number(state, 30.0, 110.0, 1.0) - base : vanilla;
			return adjustDelta(delta, factor, number(min, -180.0, 180.0, 0.5), number(max, -180.0, 180.0, 0.5));
		}
	}
}
