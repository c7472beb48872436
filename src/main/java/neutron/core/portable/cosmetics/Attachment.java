/*
 * Chooses where a worn cosmetic is mounted: the host body part, plus an offset and a yaw relative
 * to that part. forSlot maps an outfit slot to one of these placements, and CosmeticMesh reads the
 * fields back through its CosmeticGeometry getters.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.Slot;
import neutron.core.features.cosmetics.CosmeticsPolicy;
import neutron.spi.port.CosmeticGeometry;

/** Host body part and offset/yaw at which a cosmetic mesh is attached. */
public enum Attachment {
	/** Follows the head. */
	HEAD(CosmeticGeometry.Part.HEAD, 0, 0, 0, 0),
	/** Just behind the body. */
	BACK(CosmeticGeometry.Part.BODY, 0, 0, 2.5F, 0),
	/** Pet position beside the body. */
	SHOULDER(CosmeticGeometry.Part.BODY, 6, 0, 0, 0),
	/** Inactive shield strapped to the back. */
	BACK_SHIELD(CosmeticGeometry.Part.BODY, 0, 6, 3.5F, 0),
	/** Shield raised on the left arm. */
	LEFT_SHIELD(CosmeticGeometry.Part.LEFT_ARM, 1, 6, -3, 180),
	/** Shield raised on the right arm. */
	RIGHT_SHIELD(CosmeticGeometry.Part.RIGHT_ARM, -1, 6, -3, 180);

	public final CosmeticGeometry.Part part;
	public final float x;
	public final float y;
	public final float z;
	public final float yaw;

	Attachment(CosmeticGeometry.Part part, float x, float y, float z, float yaw) {
		this.part = part;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
	}

	/**
	 * Returns null for an empty slot before the switch runs, so a slot that reaches the default
	 * branch only throws if something is worn in it. For a shield, CosmeticsPolicy decides whether
	 * it shows at all. A blocking shield goes on the arm named by ActorMotion.leftArm, and any
	 * other shown shield goes on the back.
	 */
	public static Attachment forSlot(Slot slot, Outfit o, ActorMotion m) {
		if (o.item(slot) == null) return null;
		return switch (slot) {
			case HEAD, FACE -> HEAD;
			case CAPE, WINGS -> BACK;
			case PET -> SHOULDER;
			case SHIELD -> {
				if (!CosmeticsPolicy.showShield(m.blocking, o.shieldOnBack)) yield null;
				if (m.blocking) yield m.leftArm ? LEFT_SHIELD : RIGHT_SHIELD;
				yield BACK_SHIELD;
			}
			default -> throw new AssertionError(slot);
		};
	}
}
