/*
 * Captures a per-frame snapshot of one actor's cosmetics. It copies the outfit, the motion and the
 * time, steps the Frame's pet-follow and cloth simulations when they are needed, and stores the
 * resulting positions for the mesh drawers.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.Frame;
import neutron.core.cosmetics.Slot;

/** Per-actor pose sampled for one frame: pet position and cape ring positions. */
public final class CosmeticPose {
	public final Outfit outfit;
	public final ActorMotion motion;
	public final double seconds;
	public final float petX, petY, petZ;
	private final float[] cape;

	CosmeticPose(Outfit outfit, ActorMotion motion, Frame f) {
		this.outfit = outfit;
		this.motion = motion;
		seconds = f.time;
		// The follow simulation only advances while a pet is worn, but its last position is always
		// copied into petX, petY and petZ.
		if (outfit.item(Slot.PET) != null) f.follow.update(f);
		petX = f.follow.x;
		petY = f.follow.y;
		petZ = f.follow.z;
		if (outfit.wavy && outfit.item(Slot.CAPE) != null) {
			f.cloth.update(f);
			// Stores one x, y, z triple per ring, for rings 0 through segments. For example, 8
			// segments give 27 floats.
			cape = new float[(outfit.segments + 1) * 3];
			for (int i = 0; i <= outfit.segments; i++) {
				cape[i * 3] = f.cloth.x(i);
				cape[i * 3 + 1] = f.cloth.y(i);
				cape[i * 3 + 2] = f.cloth.z(i);
			}
		} else cape = new float[0];
	}

	/**
	 * The ring must lie in 0..outfit.segments, and cape data exists only for a worn wavy cape.
	 * Otherwise the array is empty and any access throws ArrayIndexOutOfBoundsException.
	 */
	public float capeX(int ring) { return cape[ring * 3]; }
	public float capeY(int ring) { return cape[ring * 3 + 1]; }
	public float capeZ(int ring) { return cape[ring * 3 + 2]; }
}
