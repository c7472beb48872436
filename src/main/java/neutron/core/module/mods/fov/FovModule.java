/*
 * Lets the player override how the world FOV reacts to sprinting, speed and slowness, flying and
 * bow drawing. sample computes a target multiplier relative to Base FOV through FovModel and moves
 * current halfway toward it. worldFov then blends previous to current by partial ticks. The two
 * share sampledPlayer, previous, current and target, which are reset when the viewed player
 * changes, static FOV is on, or every setting is at its default. In that last case vanilla FOV is
 * only rescaled to Base FOV.
 */
package neutron.core.module.mods.fov;

import java.util.UUID;

import neutron.core.features.fov.FovModel;
import neutron.core.game.GameAccess;
import neutron.core.game.RenderAccess;
import neutron.core.module.Category;
import neutron.core.module.Module;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.NumberSetting;

public final class FovModule extends Module {
	/**
	 * Movement speed modifiers are looked up by these fixed ids to separate the sprint, speed and
	 * slowness contributions.
	 */
	private static final UUID SPRINT = UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");
	private static final UUID SPEED = UUID.fromString("91AEAA56-376B-4498-935B-2F7F68070635");
	private static final UUID SLOWNESS = UUID.fromString("7107DE5E-7CE8-4030-940E-514C1F160890");
	/**
	 * Default bounds in degrees for each effect's change; an effect left at these bounds with
	 * scale 1 and Dynamic on counts as not customized.
	 */
	private static final float MAX_DELTA = 180.0F;
	private static final double SPEED_ONE = 0.20000000298023224D;
	private final BoolSetting staticFov;
	private final NumberSetting baseFov;
	private final BoolSetting smooth;
	private final BoolSetting customStates;
	private final Effect sprint;
	private final NumberSetting sprintFov;
	private final Effect movement;
	private final NumberSetting speedFov;
	private final NumberSetting speedTwoFov;
	private final NumberSetting slownessFov;
	private final Effect flying;
	private final NumberSetting flyingFov;
	private final Effect bow;
	private final RenderAccess.Fov access;
	/**
	 * Player that previous, current and target describe; null means there is no valid sample.
	 */
	private Object sampledPlayer;
	private float previous;
	private float current;
	private float target;

	public FovModule(GameAccess game, RenderAccess.Fov access) {
		super(game, "FOV", "Control world camera changes from sprinting, potions, flying and drawing a bow",
				Category.RENDER);
		staticFov = (BoolSetting) register(new BoolSetting("Static FOV", false));
		baseFov = fovSetting("Base FOV");
		smooth = (BoolSetting) register(new BoolSetting("Smooth FOV", true));
		customStates = (BoolSetting) register(new BoolSetting("Custom State FOVs", false));
		sprint = new Effect("Sprint");
		sprintFov = fovSetting("Sprint FOV");
		movement = new Effect("Potion");
		speedFov = fovSetting("Speed I FOV");
		speedTwoFov = fovSetting("Speed II FOV");
		slownessFov = fovSetting("Slowness FOV");
		flying = new Effect("Flying");
		flyingFov = fovSetting("Flying FOV");
		bow = new Effect("Bow");
		this.access = access;
	}

	public void sample(float vanilla, Object renderer) {
		// With everything at its defaults the module does not take over, so worldFov falls back to
		// rescaled vanilla.
		if (staticFov.isOn() || !customizingDynamics()) {
			resetSample();
			return;
		}
		Object player = access.viewedPlayer();
		float base = baseFov.getFloat();
		if (player == null || !Float.isFinite(vanilla)) {
			resetSample();
			return;
		}
		float adjusted = adjustedDegrees(player, vanilla, base);
		// The same player keeps its own smoothing; a new player starts from the renderer's current
		// multiplier so the view does not jump.
		float from = player == sampledPlayer ? current : access.currentMultiplier(renderer);
		previous = Float.isFinite(from) && from > 0.0F ? from : 1.0F;
		// Stored as a multiplier of base, e.g. 77 degrees at base 70 gives 1.1, and with previous
		// 1.0 current becomes 1.05.
		target = clamp(adjusted, 1.0F, 179.0F) / base;
		current = interpolate(previous, target, 0.5F);
		sampledPlayer = player;
	}

	public float worldFov(float vanilla, float partialTicks) {
		return worldFov(vanilla, partialTicks, access.base());
	}

	float worldFov(float vanilla, float partialTicks, float vanillaBase) {
		float base = baseFov.getFloat();
		if (staticFov.isOn()) {
			resetSample();
			return base;
		}
		if (sampledPlayer != null && customizingDynamics()) {
			// Smooth mode blends previous to current, e.g. 1.0 to 1.05 at partialTicks 0.5 gives
			// base times 1.025.
			if (access.viewedPlayer() == sampledPlayer)
				return base * (smooth.isOn() ? interpolate(previous, current, partialTicks) : target);
			resetSample();
		}
		// Rescales vanilla to the chosen base, e.g. vanilla 77 with a vanilla base of 70 and Base
		// FOV 90 gives 99.
		return vanillaBase > 0.0F ? vanilla * (base / vanillaBase) : vanilla;
	}

	protected void onDisable() {
		resetSample();
	}

	private void resetSample() {
		sampledPlayer = null;
		target = current = previous = 1.0F;
	}

	private float adjustedDegrees(Object player, float vanilla, float base) {
		Object capabilities = access.capabilities(player);
		int drawTicks = access.bowTicks(player);
		double walkSpeed = access.walkSpeed(capabilities);
		// A zero walk speed would divide by zero, so neutral ratios with no modifiers are used;
		// the bow draw still applies.
		if (walkSpeed == 0.0)
			return adjustedDegrees(vanilla, base, 1.0, 1.0, 0.0, 0.0, 0.0, false, drawTicks);
		Object speedAttribute = access.movementSpeed(player);
		return adjustedDegrees(vanilla, base, access.speedValue(speedAttribute) / walkSpeed,
				access.baseSpeed(speedAttribute) / walkSpeed, access.speedModifier(speedAttribute, SPRINT),
				access.speedModifier(speedAttribute, SPEED), access.speedModifier(speedAttribute, SLOWNESS),
				access.flying(capabilities), drawTicks);
	}

	float adjustedDegrees(float vanilla, float base, double ratio, double baseRatio, double sprintAmount,
			double speedAmount, double slowAmount, boolean inFlight, int drawTicks) {
		NumberSetting speedTarget = speedAmount == SPEED_ONE ? speedFov
				: speedAmount == 0.4000000059604645D ? speedTwoFov : null;
		return FovModel.adjusted(vanilla, base, ratio, baseRatio, sprintAmount, speedAmount, slowAmount, inFlight,
				drawTicks, v -> sprint.adjust(v, base, sprintFov), v -> movement.adjust(v, base, speedTarget),
				v -> movement.adjust(v, base, slownessFov), v -> flying.adjust(v, base, flyingFov),
				v -> bow.adjust(v, base, null));
	}

	static float interpolate(float from, float to, float fraction) {
		return from + (to - from) * fraction;
	}

	private static double adjustDelta(double vanillaDelta, float scale, float min, float max) {
		// Ordering the bounds first lets a min above max still clamp, e.g. delta 20 at scale 1.5
		// with bounds 25 and -10 gives 25.
		return Math.max(Math.min(min, max), Math.min(Math.max(min, max), vanillaDelta * scale));
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private NumberSetting fovSetting(String label) {
		return (NumberSetting) register(new NumberSetting(label, 30.0, 110.0, 1.0, 70.0));
	}

	private boolean customizingDynamics() {
		return customStates.isOn() || sprint.customized() || movement.customized() || flying.customized()
				|| bow.customized();
	}

	/**
	 * Registers Dynamic, Scale, Min Change and Max Change settings on the module for each label;
	 * the Potion instance serves both speed and slowness.
	 */
	private final class Effect {
		private final BoolSetting dynamic;
		private final NumberSetting scale;
		private final NumberSetting min;
		private final NumberSetting max;

		Effect(String label) {
			dynamic = (BoolSetting) register(new BoolSetting("Dynamic " + label, true));
			scale = (NumberSetting) register(new NumberSetting(label + " Scale", 0.0, 5.0, 0.05, 1.0));
			min = (NumberSetting) register(new NumberSetting(label + " Min Change", -MAX_DELTA, MAX_DELTA, 0.5,
					-MAX_DELTA));
			max = (NumberSetting) register(new NumberSetting(label + " Max Change", -MAX_DELTA, MAX_DELTA, 0.5,
					MAX_DELTA));
		}

		boolean customized() {
			return !dynamic.isOn() || scale.getFloat() != 1.0F || min.getFloat() != -MAX_DELTA
					|| max.getFloat() != MAX_DELTA;
		}

		double adjust(double vanillaDelta, float base, NumberSetting stateFov) {
			// Turning Dynamic off or setting scale to zero removes the effect's change entirely; a
			// zero vanilla delta with no state setting has nothing to reshape.
			if (!dynamic.isOn() || scale.getFloat() == 0.0F || vanillaDelta == 0.0 && stateFov == null)
				return 0.0;
			// With custom states on, the state's FOV minus base replaces the vanilla delta, e.g.
			// Sprint FOV 90 at base 70 gives 20 before scaling.
			double delta = customStates.isOn() && stateFov != null ? stateFov.getFloat() - base : vanillaDelta;
			return adjustDelta(delta, scale.getFloat(), min.getFloat(), max.getFloat());
		}
	}
}
