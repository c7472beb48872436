/*
 * Keeps the animation Frames that carry simulation state between samples: one for the local
 * player, one per remote actor, and one for the outfit preview. Each public entry point checks
 * eligibility, picks or creates the right Frame, and calls sample. sample writes the new time and
 * motion into that Frame and wraps it in a CosmeticPose. localPlayer should be called first,
 * because local and remote sampling both depend on the identity it stores.
 */
package neutron.core.portable.cosmetics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import neutron.core.cosmetics.Frame;
import neutron.core.features.cosmetics.CosmeticsPolicy;

/** Per-actor animation {@link Frame}s; remote frames are capped at 128, least recently used first out. */
public final class CosmeticState {
	/**
	 * Access order is true, so computeIfAbsent moves an existing actor to the end. The first key
	 * is therefore always the one used least recently.
	 */
	private final Map<UUID, Frame> remote = new LinkedHashMap<>(16, 0.75F, true);
	private Frame local = new Frame();
	private Frame preview;
	private Object localIdentity;

	/** A change of local player resets the local frame and drops all remote frames. */
	public void localPlayer(Object identity) {
		// Identities are compared by reference, so an equal but distinct object still counts as a
		// new player.
		if (localIdentity != identity) {
			local = new Frame();
			remote.clear();
			localIdentity = identity;
		}
	}

	/** Returns null when the local player isn't eligible or the outfit is empty. */
	public CosmeticPose local(Outfit o, ActorMotion m, double seconds) {
		if (!CosmeticsPolicy.eligible(
				localIdentity != null, true, true, true, false)) return null;
		return sample(local, o, m, seconds);
	}

	/** Returns null and drops the actor's frame when it isn't eligible or wears nothing. */
	public CosmeticPose remote(UUID actor, Map<?, ?> selection, boolean badgeVisible,
	                           ActorMotion motion, double seconds) {
		Objects.requireNonNull(actor);
		if (!CosmeticsPolicy.eligible(
				localIdentity != null, true, false, true, badgeVisible)
				|| !CosmeticsPolicy.hasRemoteOutfit(selection)) {
			remote.remove(actor);
			return null;
		}
		Outfit outfit = Outfit.remote(selection);
		if (outfit.isEmpty()) {
			remote.remove(actor);
			return null;
		}
		Frame frame = remote.computeIfAbsent(actor, ignored -> new Frame());
		// At most one entry is removed per call, so the map stays at 128 entries only while every
		// insertion goes through this method. The actor just touched sits at the end, so it is
		// never the one evicted.
		if (remote.size() > 128) {
			Iterator<UUID> oldest = remote.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
		return sample(frame, outfit, motion, seconds);
	}

	/** Samples the preview outfit; an empty outfit drops the preview frame. */
	public CosmeticPose preview(Outfit o, ActorMotion m, double seconds) {
		if (o.isEmpty()) { clearPreview(); return null; }
		if (preview == null) preview = new Frame();
		return sample(preview, o, m, seconds);
	}

	public void clearPreview() { preview = null; }

	/**
	 * The time check throws before the Frame is modified. The first sample of a Frame gets a step
	 * of 0. After that the step is the difference from the previous time, so 10.5 followed by
	 * 10.55 gives 0.05.
	 */
	private static CosmeticPose sample(Frame f, Outfit o, ActorMotion m, double seconds) {
		if (o.isEmpty()) return null;
		if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Non-finite animation time");
		o.apply(f);
		f.dt = f.player == null ? 0 : seconds - f.time;
		// Marks the frame as sampled so later calls get a real time step.
		f.player = f;
		f.time = seconds;
		f.forward = m.forward;
		f.side = m.side;
		f.lift = m.lift;
		f.stride = m.stride;
		f.sneaking = m.crouching;
		f.blocking = m.blocking;
		return new CosmeticPose(o, m, f);
	}

	/**
	 * Clears the identity, so local sampling stops until localPlayer is called again.
	 */
	public void clear() {
		localIdentity = null;
		local = new Frame();
		clearPreview();
		remote.clear();
	}
}
