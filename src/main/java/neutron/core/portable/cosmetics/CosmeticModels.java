/*
 * Turns a slot and a sampled CosmeticPose into a finished CosmeticMesh. First it resolves the
 * attachment and the frame count, then it dispatches to the drawer for that slot, and finally it
 * picks a texture. Assets that are still loading abort the build through CosmeticAssets.Pending,
 * which build turns into null so the caller can try again on a later frame.
 */
package neutron.core.portable.cosmetics;

import java.io.IOException;

import neutron.core.cosmetics.AnimatedItem;
import neutron.core.cosmetics.AssetManifest;
import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.Slot;

/** Builds body-space cosmetic meshes for each slot. */
public final class CosmeticModels {
	private final BundledModels bundled = new BundledModels();

	/** Returns null when nothing is worn in the slot or an asset is still pending. */
	public CosmeticMesh build(Slot slot, CosmeticPose pose, int customCapeFrames) throws IOException {
		try {
			return buildAvailable(slot, pose, customCapeFrames);
		} catch (CosmeticAssets.Pending pending) {
			return null;
		}
	}

	/** Mesh of the worn shield raised on the given arm, or null when no shield is worn. */
	public CosmeticMesh blockingShield(Outfit o, boolean leftArm) {
		// Bypasses Attachment.forSlot and CosmeticsPolicy, so the shield is built on the requested
		// arm whatever the outfit's back-shield setting is.
		String id = o.item(Slot.SHIELD);
		return id == null ? null : shield(id, o.color,
				leftArm ? Attachment.LEFT_SHIELD : Attachment.RIGHT_SHIELD);
	}

	private static CosmeticMesh shield(String id, int colour, Attachment attachment) {
		MeshBuilder m = new MeshBuilder();
		Shield.draw(m, id, colour);
		// Shields without bundled frames use the white texture.
		CosmeticTexture tex = AssetManifest.frames(id) > 0
				? CosmeticTexture.bundled(id) : CosmeticTexture.WHITE;
		return m.finish(tex, attachment);
	}

	private CosmeticMesh buildAvailable(Slot slot, CosmeticPose pose, int customCapeFrames) throws IOException {
		if (pose == null) return null;
		Attachment attach = Attachment.forSlot(slot, pose.outfit, pose.motion);
		if (attach == null) return null;
		String id = pose.outfit.item(slot);
		if (slot == Slot.SHIELD) return shield(id, pose.outfit.color, attach);
		AnimatedItem item = AnimatedItem.ITEMS.get(id);
		// Animated items always count as one frame. The id "custom" then overrides the count with
		// the caller's customCapeFrames.
		int frames = item == null ? AssetManifest.frames(id) : 1;
		if ("custom".equals(id)) frames = customCapeFrames;
		MeshBuilder m = new MeshBuilder();
		switch (slot) {
			case HEAD -> {
				// Any animated head item uses the bundled bandana OBJ regardless of its id. The
				// four listed ids use procedural bandanas, and every other id falls through to
				// Hats.
				if (item != null) bundled.bandana(m);
				else if ("bandana".equals(id) || "chevron".equals(id)
						|| "nomad".equals(id) || "drift".equals(id)) Bandanas.draw(m, id, pose);
				else Hats.draw(m, id, pose);
			}
			case FACE -> Facewear.draw(m, id, pose);
			case CAPE -> {
				// A cape with no frames yields no mesh at all rather than an untextured one. This
				// also covers a custom cape whose customCapeFrames is 0.
				if (frames <= 0) return null;
				CapeAtlas atlas = item == null ? CapeAtlas.VANILLA : CapeAtlas.COMPACT;
				if (pose.outfit.wavy) WavyCape.draw(m, pose, atlas, frames);
				else RigidCape.draw(m, pose, atlas, frames);
			}
			case WINGS -> Wings.draw(m, id, pose);
			case PET -> {
				// The translation comes before the scale, so petScale scales the pet about its own
				// follow position rather than about the body origin.
				m.translate(pose.petX, pose.petY, pose.petZ);
				float s = pose.outfit.petScale;
				m.scale(s, s, s);
				switch (id) {
					case "vulpin" -> Vulpin.draw(m, pose);
					case "pipit" -> Pipit.draw(m, pose);
					case "jelly" -> Jelly.draw(m, pose);
					case "wisp" -> Wisp.draw(m, pose);
					// An animated pet from the catalog has no drawer here and adds no geometry.
					default -> { }
				}
			}
			default -> throw new AssertionError(slot);
		}
		// Any non-custom item with zero bundled frames, such as a face item, ends up with the
		// white texture. Animated items pick the texture that matches pose.seconds.
		CosmeticTexture tex = CosmeticTexture.WHITE;
		if ("custom".equals(id)) tex = CosmeticTexture.LOCAL_CUSTOM_CAPE;
		else if (frames > 0) tex = CosmeticTexture.bundled(item == null ? id : item.texture(pose.seconds));
		return m.finish(tex, attach);
	}
}
